package work.starlings.android.workspace.work

/** Files the task behind the item as a GitHub issue. */
internal suspend fun fileTaskOnGitHub(store: WorkStore, item: MineItem, ref: String) {
    // Precondition: the item must be a Task, or this cast throws.
    val task = (item as MineItem.Task).task
    store.fileOnGitHub(task.id, ref, task.title, null)
}
