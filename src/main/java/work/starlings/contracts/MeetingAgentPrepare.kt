/*
 * Holds one meeting-agent prepare request as a serializable record; @SerialName maps the camelCase
 * properties to snake_case JSON keys, and kind and operation use their own serializable types.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingAgentPrepare(
    @SerialName("meeting_id") val meetingId: String,
    @SerialName("installation_id") val installationId: String,
    @SerialName("actor_sub") val actorSub: String,
    val kind: MeetingAgentPrepareKind,
    val operation: MeetingAgentPrepareOperation,
    @SerialName("skill_version") val skillVersion: String,
    @SerialName("correlation_id") val correlationId: String,
)
