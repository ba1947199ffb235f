package work.starlings.android.workspace.home

/** Refreshes the favorites store, if there is one. */
internal suspend fun HomeModel.refreshFavorites() {
    // A null store makes this a no-op; refresh exceptions propagate.
    favorites?.refresh()
}
