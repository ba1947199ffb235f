/*
 * Models one action item in a meeting agent result, with snake_case JSON keys, linking the item to
 * its source segments, a quote and an at_ms position.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * who and by_when default to null, so JSON lacking those keys still decodes; missing any other
 * field makes decoding fail.
 */
@Serializable
public data class MeetingAgentResultActionItemsItem(
    @SerialName("proposal_id")
    val proposalId: String,
    val what: String,
    @SerialName("source_segment_ids")
    val sourceSegmentIds: List<String>,
    val quote: String,
    @SerialName("at_ms")
    val atMs: Long,
    val who: String? = null,
    @SerialName("by_when")
    val byWhen: String? = null,
)
