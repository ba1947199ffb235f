package work.starlings.android.workspace.work

/** Files the task on GitHub. */
suspend fun WorkStore.fileTaskOnGitHub(item: MineItem, p: String) =
    fileOnGitHub((item as MineItem.Task).task.id, p, item.task.title, null)
