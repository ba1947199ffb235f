package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An item of a meeting record.
 */
@Serializable
public data class McpMeetingRecordItem(
    val text: String,
    val status: MeetingRecordItemStatus,
    val speakers: List<McpMeetingRecordItemSpeakersItem>,
    @SerialName(value = "at_ms")
    val atMs: Long? = null,
    @SerialName(value = "end_ms")
    val endMs: Long? = null,
    val inputs: List<MeetingRecordItemInput>,
    val quote: String? = null,
    @SerialName(value = "task_id")
    val taskId: String? = null,
    @SerialName(value = "decision_id")
    val decisionId: String? = null,
    val door: String? = null,
    @SerialName(value = "item_id")
    val itemId: String? = null,
    val role: String? = null,
    val phase: String? = null,
    val direction: MeetingProductDirection? = null,
    @SerialName(value = "activity_id")
    val activityId: String? = null,
    val term: String? = null,
    val aliases: List<String>? = null,
    @SerialName(value = "glossary_id")
    val glossaryId: String? = null
)
