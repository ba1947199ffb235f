/*
 * Serializable source position, holding a pipeline string and a stage string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class PipelinesUpdateMovesItemFrom(
    public val pipeline: String,
    public val stage: String,
)
