/*
 * Fetches the public room and any booking for a parsed room link concurrently, then reports each
 * result through callbacks.
 */
package work.starlings.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import work.starlings.contracts.StarlingsMintedBookingProjection

internal suspend fun CoroutineScope.enterRoom(
    session: CallSession,
    parsed: RoomLink.Parsed,
    member: String?,
    room: (PublicRoom?) -> Unit,
    missing: (Boolean) -> Unit,
    invite: (StarlingsMintedBookingProjection?) -> Unit,
) {
    val publicRoom = async {
        runCatching { session.api.room(parsed.slug, member) }
    }
    val booking = async {
        // Without a booking token this yields null, so invite receives null.
        parsed.bookingToken?.let { token -> session.api.booking(parsed.slug, token) }
    }
    // If the room lookup fails, neither room nor missing is called.
    publicRoom.await().onSuccess { found ->
        room(found)
        missing(found == null)
    }
    invite(booking.await())
}
