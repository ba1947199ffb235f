/*
 * Deletes an interaction through the history state, then clears the error and goes back on success
 * or stores a readable message on failure, always clearing the busy flag.
 */
package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import work.starlings.contracts.CrmInteraction

internal suspend fun deleteInteraction(
    state: SubjectHistoryState,
    interaction: MutableState<CrmInteraction>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    try {
        state.delete(interaction.value.id)
        error.value = null
        onBack()
    } catch (t: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of reporting it as an error.
        if (t is CancellationException) throw t
        error.value = workMessage(t)
    } finally {
        busy.value = false
    }
}
