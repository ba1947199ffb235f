package work.starlings.contracts

import kotlinx.serialization.Serializable

/** The body returned by pending attention reads. */
@Serializable
public data class AttentionListResponse(
    public val requests: List<AttentionRequest>,
)
