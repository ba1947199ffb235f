/*
 * Serializable proposal record linking its id, kind, text and state to the segment ids it cites.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingAgentContextPreviousProposalsItem(
    val id: String,
    val kind: MeetingAgentContextPreviousProposalsItemKind,
    val what: String,
    val state: MeetingAgentContextPreviousProposalsItemState,
    @SerialName("source_segment_ids") val sourceSegmentIds: List<String>,
    val quote: String? = null,
)
