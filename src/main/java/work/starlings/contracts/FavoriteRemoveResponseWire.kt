/*
 * Serializable result of a favorite removal, reported as two boolean flags.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteRemoveResponseWire(
    val removed: Boolean,
    val synced: Boolean,
)
