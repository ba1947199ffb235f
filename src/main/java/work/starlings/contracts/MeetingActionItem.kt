/*
 * Holds one meeting action item as a kotlinx.serialization record, mapping snake_case JSON keys
 * onto properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding throws when the what key is missing, since only what has no default; the other fields
 * become null when absent.
 */
@Serializable
data class MeetingActionItem(
    @SerialName("proposal_id") val proposalId: String? = null,
    @SerialName("source_segment_ids") val sourceSegmentIds: List<String>? = null,
    val what: String,
    val who: String? = null,
    @SerialName("by_when") val byWhen: String? = null,
    val quote: String? = null,
    @SerialName("at_ms") val atMs: Long? = null,
    @SerialName("task_id") val taskId: String? = null
)
