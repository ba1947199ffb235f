package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Delete the open connection, then hand the page to unmount.
 *
 * Failures other than cancellation are stored in [error] instead of being thrown, and
 * cancellation propagates. `finally` clears [deleting] in every case.
 */
internal suspend fun deletePartnerOrganization(
    store: WorkStore,
    subject: SubjectRef,
    onGone: () -> Unit,
    error: MutableState<String?>,
    deleting: MutableState<Boolean>,
) {
    try {
        store.deleteOrganization(subject.id)
        // Runs only after the delete returns normally, so a failed delete keeps the page mounted.
        onGone()
    } catch (failure: Exception) {
        // Catching Exception would otherwise swallow coroutine cancellation and leave the
        // cancelled caller running.
        if (failure is CancellationException) {
            throw failure
        }
        error.value = workMessage(failure)
    } finally {
        deleting.value = false
    }
}
