package work.starlings.android.workspace.work

import work.starlings.android.ui.Haptic

suspend fun deleteTask(store: WorkStore, id: String, state: SubjectTasksState) {
    // If the delete throws, there is no haptic and no reload.
    store.delete(id)
    state.haptic.fire(Haptic.DESTRUCTIVE)
    // Reloads so the list drops the deleted task.
    state.load()
}
