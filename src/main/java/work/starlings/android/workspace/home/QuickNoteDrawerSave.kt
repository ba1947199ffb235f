/*
 * Saves the draft text through the supplied callback, and only when that save returns true does it
 * play a success haptic and dismiss.
 */
package work.starlings.android.workspace.home

import android.view.View

import androidx.compose.runtime.MutableState

import work.starlings.android.ui.Haptic

private suspend fun saveQuickNoteDraft(
    save: suspend (body: String) -> Boolean,
    view: View,
    dismiss: () -> Unit,
    draft: MutableState<String>,
) {
    if (save(draft.value)) {
        Haptic.SUCCESS.play(view)
        dismiss()
    }
}
