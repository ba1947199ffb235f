/*
 * Groups meeting record items by category, with one optional list per category, in a form that
 * kotlinx.serialization can encode and decode.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every list defaults to null, so a missing key decodes as null while an empty array decodes as an
 * empty list. Multiword categories use snake_case keys, so JSON "open_question" fills
 * openQuestion.
 */
@Serializable
data class McpMeetingRecordItems(
    val decision: List<McpMeetingRecordItem>? = null,
    val agreement: List<McpMeetingRecordItem>? = null,
    @SerialName("open_question") val openQuestion: List<McpMeetingRecordItem>? = null,
    @SerialName("contested_point") val contestedPoint: List<McpMeetingRecordItem>? = null,
    val task: List<McpMeetingRecordItem>? = null,
    @SerialName("term_choice") val termChoice: List<McpMeetingRecordItem>? = null,
    @SerialName("parking_lot") val parkingLot: List<McpMeetingRecordItem>? = null,
    @SerialName("process_draft") val processDraft: List<McpMeetingRecordItem>? = null,
    val activity: List<McpMeetingRecordItem>? = null,
    val product: List<McpMeetingRecordItem>? = null,
    @SerialName("pain_point") val painPoint: List<McpMeetingRecordItem>? = null,
)
