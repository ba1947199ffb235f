/*
 * Holds one decision candidate, with its quote and source segments, as JSON.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every key is required when decoding, since no property has a default.
 */
@Serializable
data class MeetingAgentResultDecisionCandidatesItem(
    @SerialName("proposal_id")
    val proposalId: String,
    val what: String,
    @SerialName("source_segment_ids")
    val sourceSegmentIds: List<String>,
    val quote: String,
    @SerialName("at_ms")
    val atMs: Long,
)
