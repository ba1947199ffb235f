/*
 * Deletes a contact by its id, and calls onBack only after the store call returns without
 * throwing.
 */
package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import work.starlings.contracts.CrmContactDetail

private suspend fun deleteContact(
    store: WorkStore,
    read: CrmContactDetail,
    onBack: () -> Unit,
    error: MutableState<String?>,
    deleting: MutableState<Boolean>
) {
    try {
        store.deleteContact(read.id)
        onBack()
    } catch (exception: Exception) {
        // Rethrown so coroutine cancellation propagates rather than appearing as an error message.
        if (exception is CancellationException) throw exception
        error.value = exception.workMessage()
    } finally {
        // Clears the busy flag whatever the outcome, cancellation included.
        deleting.value = false
    }
}
