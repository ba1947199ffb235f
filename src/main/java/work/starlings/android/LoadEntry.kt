package work.starlings.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import work.starlings.contracts.StarlingsMintedBookingProjection

private suspend fun CoroutineScope.loadEntry(
    session: CallSession,
    parsed: RoomLink.Parsed,
    member: MutableState<String?>,
    room: MutableState<PublicRoom?>,
    missing: MutableState<Boolean>,
    invite: MutableState<StarlingsMintedBookingProjection?>,
) {
    // Room and booking lookups run concurrently.
    val publicRoom = async {
        runCatching { session.api.room(parsed.slug, member.value) }
    }
    // Null when the link has no booking token; errors here are not caught.
    val booking = async {
        parsed.bookingToken?.let { token -> session.api.booking(parsed.slug, token) }
    }
    // If the room lookup fails, room and missing keep their previous values.
    publicRoom.await().onSuccess { found ->
        room.value = found
        missing.value = found == null
    }
    invite.value = booking.await()
}
