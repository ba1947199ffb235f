package work.starlings.android.workspace

import android.view.View
import work.starlings.android.ui.Haptic
import work.starlings.android.workspace.home.HomeModel
import work.starlings.contracts.QuickNote

// Deletes a note then plays destructive haptic upon success.
internal suspend fun deleteNoteAndPlay(model: HomeModel, note: QuickNote, view: View) {
    // Haptic plays only when deleteNote reports true, so a failed delete stays silent.
    if (model.deleteNote(note)) {
        Haptic.DESTRUCTIVE.play(view)
    }
}
