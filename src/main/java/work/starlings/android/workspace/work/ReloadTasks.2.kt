package work.starlings.android.workspace.work

/** Reloads the tasks. */
suspend fun reloadTasks(state: SubjectTasksState) {
    state.load()
}
