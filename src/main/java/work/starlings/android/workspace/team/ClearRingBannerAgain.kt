package work.starlings.android.workspace.team

/** Clears the current ring. */
internal suspend fun clearRingBannerAgain(store: TeamStore) = store.clearRing()
