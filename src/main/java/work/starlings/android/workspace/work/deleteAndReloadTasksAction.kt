package work.starlings.android.workspace.work

/** Delete a task from the store, then reload the subject's tasks. */
suspend fun deleteAndReloadTasksAction(store: WorkStore, id: String, tasks: SubjectTasksState) {
    // Delete completes before the reload, so the deleted task should not reappear in the list; if
    // delete throws, no reload runs.
    store.delete(id)
    tasks.load()
}
