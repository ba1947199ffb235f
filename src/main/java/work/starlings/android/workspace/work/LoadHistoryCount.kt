package work.starlings.android.workspace.work

/** Loads the history count. */
suspend fun loadHistoryCount(history: SubjectHistoryState) {
    history.loadCount()
}
