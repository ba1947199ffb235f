/*
 * Files a quick note through the supplied suspend callback, reading the chosen kind, subject,
 * thread and title from the drawer's state holders. The saving flag stays raised for the whole
 * call. Success plays a haptic and dismisses, and any other failure except cancellation goes into
 * the error state.
 */
package work.starlings.android.workspace.home

import android.view.View

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import work.starlings.android.api.StarlingsApiError
import work.starlings.android.ui.Haptic
import work.starlings.android.workspace.QuickNoteFiling
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.QuickNotePromotionKind

private suspend fun fileQuickNote(
    file: suspend (
        kind: QuickNotePromotionKind,
        subject: CrmSubjectWire?,
        threadId: String?,
        title: String?,
    ) -> Unit,
    view: View,
    dismiss: () -> Unit,
    saving: MutableState<Boolean>,
    options: MutableState<HomeModel.FilingOptions?>,
    subjectKey: MutableState<String?>,
    kind: MutableState<QuickNotePromotionKind>,
    threadId: MutableState<String?>,
    title: MutableState<String?>,
    error: MutableState<String?>,
) {
    // This is set before the try so the finally below clears it on success, failure and
    // cancellation alike.
    saving.value = true
    try {
        val selectedOptions = options.value
        // The subject is matched by its QuickNoteFiling key, and it is null when no options are
        // loaded or no subject matches.
        val subject = selectedOptions?.subjects?.firstOrNull {
            QuickNoteFiling.key(it) == subjectKey.value
        }
        file(
            kind.value,
            subject,
            threadId.value,
            title.value,
        )
        Haptic.SUCCESS.play(view)
        dismiss()
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        // An API error shows its sentence, and any other exception shows its message, which may be
        // null.
        error.value = (failure as? StarlingsApiError)?.sentence ?: failure.message
    } finally {
        saving.value = false
    }
}
