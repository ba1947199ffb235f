/*
 * Serializable pairing of a source and a destination pipeline stage.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class PipelinesUpdateMovesItem(
    public val from: PipelinesUpdateMovesItemFrom,
    public val to: PipelinesUpdateMovesItemTo,
)
