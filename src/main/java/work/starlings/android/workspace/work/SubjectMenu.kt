package work.starlings.android.workspace.work

import java.util.concurrent.CancellationException

import work.starlings.contracts.CrmSubjectWire

/** Renames the subject; reports null on success, the failure message otherwise. */
internal suspend fun renameSubject(
    store: WorkStore,
    subject: CrmSubjectWire,
    title: String,
    onFailure: (String?) -> Unit,
) {
    try {
        store.renameSubject(subject.kind, subject.id, title)
        onFailure(null)
    } catch (error: Exception) {
        // Cancellation is rethrown so a cancelled coroutine stays cancelled instead of reaching
        // onFailure as a rename error.
        if (error is CancellationException) throw error
        onFailure(workMessage(error))
    }
}

internal suspend fun reloadAll(store: WorkStore) {
    store.loadAll(false)
}
