/*
 * Carries a meeting agent result with the identifiers of its workspace, room, meeting and run,
 * serialized under snake_case keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingAgentCommitRequest(
    @SerialName("workspace_id")
    val workspaceId: String,
    @SerialName("room_slug")
    val roomSlug: String,
    @SerialName("meeting_id")
    val meetingId: String,
    @SerialName("run_id")
    val runId: String,
    val result: MeetingAgentResult,
)
