/*
 * Passes the duplicate's id to the supplied merge call, and hands its response to onMerged only if
 * that call returns.
 */
package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import work.starlings.contracts.CoreMergeResponseData

private suspend fun mergeContact(
    onMerged: (CoreMergeResponseData) -> Unit,
    merge: suspend (String) -> CoreMergeResponseData,
    duplicate: Relation,
    error: MutableState<String?>,
    merging: MutableState<Boolean>
) {
    try {
        val response = merge(duplicate.id)
        onMerged(response)
    } catch (exception: Exception) {
        // Cancellation propagates, and other exceptions become a message in the error state.
        if (exception is CancellationException) throw exception
        error.value = exception.workMessage()
    } finally {
        // Clears the merging flag on every outcome.
        merging.value = false
    }
}
