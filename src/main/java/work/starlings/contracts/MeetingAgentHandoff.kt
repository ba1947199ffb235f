/*
 * Holds one meeting agent handoff as a serializable record, with its fields mapped to snake_case
 * wire keys through SerialName.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingAgentHandoff(
    @SerialName("workspace_id") val workspaceId: String,
    @SerialName("room_slug") val roomSlug: String,
    @SerialName("meeting_id") val meetingId: String,
    @SerialName("run_id") val runId: String,
    @EncodeDefault val kind: MeetingAgentHandoffKind = MeetingAgentHandoffKind.MEETING_FOLLOW_THROUGH,
    @SerialName("installation_id") val installationId: String,
    @SerialName("agent_sub") val agentSub: String,
    @SerialName("source_revision") val sourceRevision: String,
    @SerialName("skill_version") val skillVersion: String,
    @SerialName("deadline_at") val deadlineAt: Long,
)
