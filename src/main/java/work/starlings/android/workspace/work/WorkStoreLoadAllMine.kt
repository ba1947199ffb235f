package work.starlings.android.workspace.work

/** Refresh the member's own work, if asked to. */
internal suspend fun WorkStore.loadAllMine(refresh: Boolean) {
    // With refresh false this call does nothing.
    if (refresh) refreshMine()
}
