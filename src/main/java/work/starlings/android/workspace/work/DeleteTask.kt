package work.starlings.android.workspace.work

/** Deletes a task. */
suspend fun WorkStore.deleteTask(id: String) = delete(id)
