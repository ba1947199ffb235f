package work.starlings.android.workspace.work

/** Creates a task from the draft. */
suspend fun saveDraft(tasks: SubjectTasksState, draft: TaskDraft) {
    tasks.create(draft)
}
