package work.starlings.android.workspace.team

import java.util.concurrent.CancellationException

import work.starlings.android.api.StarlingsApiError
import work.starlings.android.ui.toast
import work.starlings.android.ui.ToastTone
import work.starlings.contracts.ThreadMessageWire

/**
 * Save the message as a quick note. On failure the server's sentence surfaces
 * when present, otherwise [noteFailed].
 */
suspend fun saveQuickNote(
    store: ThreadStore,
    wire: ThreadMessageWire,
    savedNote: String,
    noteFailed: String,
) {
    try {
        store.saveAsQuickNote(wire)
        toast(savedNote)
    } catch (e: CancellationException) {
        // Cancellation must propagate rather than end up in the generic failure toast.
        throw e
    } catch (e: Exception) {
        // Non-API errors, and API errors with a null sentence, fall back to noteFailed.
        toast((e as? StarlingsApiError)?.sentence ?: noteFailed, ToastTone.DANGER)
    }
}
