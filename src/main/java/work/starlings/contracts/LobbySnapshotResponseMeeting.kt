/*
 * Carries one meeting's state within a lobby snapshot, decoded by kotlinx.serialization.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null when absent; only sessionDoorOpen is renamed, to
 * session_door_open.
 */
@Serializable
data class LobbySnapshotResponseMeeting(
    val id: String,
    val livekitRoom: String,
    val startedAt: Long,
    val hostLeaseExpiresAt: Long,
    val hostIdentity: String? = null,
    val pendingHostIdentity: String? = null,
    val hostOfferIdentity: String? = null,
    val chairIdentity: String? = null,
    val pendingChairIdentity: String? = null,
    @SerialName("session_door_open")
    val sessionDoorOpen: Boolean? = null
)
