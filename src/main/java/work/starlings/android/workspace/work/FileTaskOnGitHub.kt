package work.starlings.android.workspace.work

/** Files the task on GitHub. */
suspend fun WorkStore.fileTaskOnGitHub(item: MineItem, projectId: String) =
    fileOnGitHub((item as MineItem.Task).task.id, projectId, item.task.title, null)
