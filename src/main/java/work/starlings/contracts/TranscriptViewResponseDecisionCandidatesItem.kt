/*
 * Holds one decision candidate from a transcript view response for kotlinx.serialization, mapping
 * snake_case JSON keys onto camelCase properties.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only what and dismissed have no defaults, so decoding fails when either key is absent.
 */
@Serializable
public data class TranscriptViewResponseDecisionCandidatesItem(
    @SerialName(value = "proposal_id")
    public val proposalId: String? = null,
    @SerialName(value = "source_segment_ids")
    public val sourceSegmentIds: List<String>? = null,
    public val what: String,
    public val quote: String? = null,
    @SerialName(value = "at_ms")
    public val atMs: Long? = null,
    @SerialName(value = "decision_id")
    public val decisionId: String? = null,
    public val dismissed: Boolean,
)
