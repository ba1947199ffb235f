package work.starlings.android.workspace.work

/** Deletes the work item with the given id through the store. */
internal suspend fun deleteWorkItem(store: WorkStore, id: String) {
    // Store failures propagate to the caller; nothing is caught here.
    store.delete(id)
}
