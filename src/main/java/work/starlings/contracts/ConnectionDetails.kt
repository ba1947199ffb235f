/*
 * Holds connection details decoded from or encoded to JSON, with snake_case keys mapped onto
 * properties through SerialName.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The seven properties without defaults are required, so decoding fails when any of their keys is
 * missing; the nullable ones become null when absent, and session uses its own name as its key.
 */
@Serializable
data class ConnectionDetails(
    @SerialName("server_url")
    val serverUrl: String,
    @SerialName("participant_token")
    val participantToken: String,
    @SerialName("participant_token_expires_at")
    val participantTokenExpiresAt: Long,
    @SerialName("artifact_token")
    val artifactToken: String,
    @SerialName("meeting_id")
    val meetingId: String,
    @SerialName("livekit_room")
    val livekitRoom: String,
    @SerialName("started_at")
    val startedAt: Long,
    @SerialName("owner_identity")
    val ownerIdentity: String? = null,
    @SerialName("host_identity")
    val hostIdentity: String? = null,
    @SerialName("is_host")
    val isHost: Boolean? = null,
    @SerialName("chair_identity")
    val chairIdentity: String? = null,
    @SerialName("is_chair")
    val isChair: Boolean? = null,
    val session: Boolean? = null,
)
