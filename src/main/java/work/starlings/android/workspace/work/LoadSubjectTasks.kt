package work.starlings.android.workspace.work

/** Loads one subject's tasks into its tasks state. */
private suspend fun loadSubjectTasks(state: SubjectTasksState) {
    // Suspends until the state's own load returns; nothing else runs here.
    state.load()
}
