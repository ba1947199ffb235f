package work.starlings.android.workspace.work

import java.util.concurrent.CancellationException

import work.starlings.android.api.WorkRoutes
import work.starlings.android.workspace.team.ThreadStore
import work.starlings.contracts.CrmTaskResponse
import work.starlings.contracts.CrmTaskWire

/** Fetches the task by id and opens it; failures go to the thread's error message. */
suspend fun openTaskFromTalk(
    onOpenTask: (CrmTaskWire, SubjectRef) -> Unit,
    store: WorkStore,
    id: String,
    subject: SubjectRef,
    talk: ThreadStore,
) {
    // Errors from the fetch or from onOpenTask are caught and shown on the thread rather than
    // thrown to the caller.
    try {
        val fetched: CrmTaskResponse = store.client.call(WorkRoutes.task(id))
        onOpenTask(fetched.task, subject)
    } catch (e: Exception) {
        // Rethrown so that coroutine cancellation still stops the caller instead of showing as an
        // error.
        if (e is CancellationException) throw e
        talk.errorMessage = workMessage(e)
    }
}
