package work.starlings.android.host

import work.starlings.android.Tile

object HostTargets {
    /**
     * Remote participants on a known Mac, iOS or Android app, excluding screen shares
     * and the current host, sorted by name ignoring case.
     */
    fun from(tiles: List<Tile>): List<HostTarget> = tiles
        .filter { !it.isLocal && !it.screenShare && !it.host }
        .mapNotNull { tile ->
            val app = tile.facts.app ?: return@mapNotNull null
            // Tiles with no app facts or an unknown app are dropped. Any iOS device other than
            // "tablet" is labelled iPhone.
            val device = when (app.app) {
                "mac" -> "Mac"
                "ios" -> if (app.device == "tablet") "iPad" else "iPhone"
                "android" -> "Android"
                else -> null
            } ?: return@mapNotNull null
            // A blank name falls back to the identity key, which is also what sorting then uses.
            HostTarget(tile.key, tile.name.ifBlank { tile.key }, device)
        }
        .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
}
