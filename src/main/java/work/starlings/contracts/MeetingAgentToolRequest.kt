package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body for the meeting-agent tool requests, scoped to the workspace, room, meeting and run.
 * Fields are serialised with snake_case names.
 */
@Serializable
data class MeetingAgentToolRequest(
    @SerialName("workspace_id") val workspaceId: String,
    @SerialName("room_slug") val roomSlug: String,
    @SerialName("meeting_id") val meetingId: String,
    @SerialName("run_id") val runId: String,
)
