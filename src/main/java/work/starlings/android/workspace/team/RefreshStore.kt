package work.starlings.android.workspace.team

/** Refreshes the workspace. */
internal suspend fun refreshStore(store: TeamStore) = store.refresh()
