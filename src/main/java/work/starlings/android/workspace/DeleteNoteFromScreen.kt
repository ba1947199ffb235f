/*
 * Deletes a note through the home model, then plays the destructive haptic on the view.
 */
package work.starlings.android.workspace

import android.view.View
import work.starlings.android.ui.Haptic
import work.starlings.android.workspace.home.HomeModel
import work.starlings.contracts.QuickNote

private suspend fun deleteNoteFromScreen(model: HomeModel, note: QuickNote, view: View) {
    // No haptic plays when deleteNote returns false.
    if (model.deleteNote(note)) {
        Haptic.DESTRUCTIVE.play(view)
    }
}
