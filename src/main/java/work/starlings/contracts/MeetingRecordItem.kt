/*
 * Models one meeting-record entry as a serializable data class: its kind, text, speakers, inputs
 * and status, plus optional timing and string ids.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Type, text, speakers, inputs and status have no default, so decoding fails without them; every
 * other property defaults to null and may be absent, and SerialName maps properties to snake_case
 * keys such as at_ms.
 */
@Serializable data class MeetingRecordItem(
    val type: MeetingRecordItemType,
    val text: String,
    val speakers: List<String>,
    @SerialName("at_ms") val atMs: Long? = null,
    @SerialName("end_ms") val endMs: Long? = null,
    val inputs: List<MeetingRecordItemInput>,
    val status: MeetingRecordItemStatus,
    val quote: String? = null,
    @SerialName("proposal_id") val proposalId: String? = null,
    @SerialName("source_segment_ids") val sourceSegmentIds: List<String>? = null,
    @SerialName("task_id") val taskId: String? = null,
    @SerialName("decision_id") val decisionId: String? = null,
    @SerialName("item_id") val itemId: String? = null,
    val role: String? = null,
    val phase: String? = null,
    val direction: MeetingProductDirection? = null,
    @SerialName("activity_id") val activityId: String? = null,
    val term: String? = null,
    val aliases: List<String>? = null,
    @SerialName("glossary_id") val glossaryId: String? = null,
)
