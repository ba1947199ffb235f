package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Favorites list on the wire, with [synced] always present. */
@Serializable
public data class FavoritesResponseWire(
    val favorites: List<FavoriteRow>,
    val synced: Boolean,
)
