package work.starlings.android.workspace.home

import android.view.View
import androidx.compose.runtime.MutableState
import work.starlings.android.ui.Haptic

/**
 * Put the note down, then let the screen say it is.
 *
 * The draft clears and the card collapses only once the write has been confirmed,
 * with a success haptic. A failed save keeps the draft open so nothing typed is lost.
 */
@Suppress("LongParameterList")
internal suspend fun saveQuickNote(
    create: suspend (String) -> Boolean,
    view: View,
    draft: MutableState<String>,
    expanded: MutableState<Boolean>,
) {
    // When create returns false, the draft and expanded state stay as they were and no haptic
    // plays.
    if (create(draft.value)) {
        draft.value = ""
        expanded.value = false
        Haptic.SUCCESS.play(view)
    }
}
