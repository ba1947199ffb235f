package work.starlings.android.workspace.home

/** Reloads the layout as part of a read. */
internal suspend fun HomeModel.readLayout() {
    // Exceptions from loadLayout are not caught here and reach the caller.
    loadLayout()
}
