/*
 * Delegates to WorkStore.refreshMine with no extra arguments.
 */
package work.starlings.android.workspace.work

suspend fun WorkStore.refreshMyTasks() = refreshMine()
