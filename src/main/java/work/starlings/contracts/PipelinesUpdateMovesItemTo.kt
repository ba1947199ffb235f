/*
 * Serializable destination position, with the same pipeline and stage string fields as the source.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class PipelinesUpdateMovesItemTo(
    public val pipeline: String,
    public val stage: String,
)
