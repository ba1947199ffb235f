/*
 * Carries the identifiers, revisions and commit time of one meeting agent run, serialized with
 * snake_case JSON keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class MeetingAgentReceipt(
    @SerialName("workspace_id")
    val workspaceId: String,
    @SerialName("room_slug")
    val roomSlug: String,
    @SerialName("meeting_id")
    val meetingId: String,
    @SerialName("run_id")
    val runId: String,
    @SerialName("source_revision")
    val sourceRevision: String,
    @SerialName("result_revision")
    val resultRevision: Long,
    @SerialName("committed_at")
    val committedAt: Long,
    val outcome: MeetingAgentReceiptOutcome = MeetingAgentReceiptOutcome.COMMITTED,
)
