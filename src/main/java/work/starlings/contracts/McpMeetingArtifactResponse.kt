package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Meeting artifact returned by the MCP server.
 */
@Serializable
data class McpMeetingArtifactResponse(
    val summary: String? = null,
    @SerialName("action_items") val actionItems: List<McpMeetingArtifactResponseActionItemsItem>,
    val decisions: List<McpMeetingArtifactResponseDecisionsItem>,
    @SerialName("open_questions") val openQuestions: List<String>,
    val attendees: List<McpMeetingArtifactResponseAttendeesItem>,
    val subject: McpMeetingArtifactResponseSubject? = null,
    @SerialName("started_at") val startedAt: Long,
    @SerialName("ended_at") val endedAt: Long,
    val transcript: McpMeetingArtifactResponseTranscript,
    val format: MeetingFormat? = null,
    val items: McpMeetingRecordItems? = null,
)
