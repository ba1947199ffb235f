/*
 * Carries a server URL and participant token, plus optional meeting, artifact and room values.
 */
package work.starlings.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys are snake_case in JSON; optional keys missing from the input decode as null.
 */
@Serializable
data class ConnectionDetails(
    @SerialName("server_url") val serverUrl: String,
    @SerialName("participant_token") val participantToken: String,
    @SerialName("meeting_id") val meetingId: String? = null,
    @SerialName("artifact_token") val artifactToken: String? = null,
    @SerialName("livekit_room") val livekitRoom: String? = null,
)
