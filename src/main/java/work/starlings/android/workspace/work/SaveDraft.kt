package work.starlings.android.workspace.work

/** Creates a task from the draft. */
internal suspend fun saveDraft(tasks: SubjectTasksState, draft: TaskDraft) {
    tasks.create(draft)
}
