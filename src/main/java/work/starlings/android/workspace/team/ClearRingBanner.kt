package work.starlings.android.workspace.team

/** Clears the current ring. */
internal suspend fun clearRingBanner(store: TeamStore) = store.clearRing()
