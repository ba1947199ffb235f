/*
 * The private extension and the public reloadTasks both just call SubjectTasksState.load, so they
 * behave identically.
 */
package work.starlings.android.workspace.work

private suspend fun SubjectTasksState.reloadTasksSecond() = load()

/** Reloads the tasks. */
suspend fun reloadTasks(state: SubjectTasksState) {
    state.load()
}
