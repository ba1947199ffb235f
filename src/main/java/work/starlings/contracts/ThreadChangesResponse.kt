/*
 * Decodes a list of changed rows, mapping the JSON key has_more to hasMore.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ThreadChangesResponse(
    public val changes: List<ThreadChangeSourceRow>,
    @SerialName("has_more")
    public val hasMore: Boolean,
)
