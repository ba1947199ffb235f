/*
 * A file-private suspend wrapper on SubjectTasksState that delegates to its load function.
 */
package work.starlings.android.workspace.work

private suspend fun SubjectTasksState.loadTasks() = load()
