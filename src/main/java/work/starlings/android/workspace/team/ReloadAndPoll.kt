package work.starlings.android.workspace.team

/**
 * Run one full reload followed by a poll pass, both awaited.
 */
suspend fun reloadAndPoll(store: ThreadStore) {
    // The calls run in sequence, so the poll starts only after reload has returned.
    store.reload()
    store.poll { true }
}
