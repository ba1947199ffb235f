/*
 * Serializable reply pairing a FavoriteRow with a synced flag; neither field has a default, so
 * both must be present.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
public data class FavoriteMutationResponseWire(public val favorite: FavoriteRow, public val synced: Boolean)
