package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lobby state for a single meeting: the meeting, the pending requests, the lurking guests and
 * the room settings.
 */
@Serializable
public data class LobbySnapshotResponse(
    val meeting: LobbySnapshotResponseMeeting? = null,
    val requests: List<LobbyRequestResponse>,
    val lurkers: List<GuestPresenceRow>,
    @SerialName("room_settings") val roomSettings: RoomSettings? = null,
)
