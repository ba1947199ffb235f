package work.starlings.android.workspace.work

import android.content.res.Resources
import android.view.View

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import work.starlings.android.R
import work.starlings.android.ui.Haptic
import work.starlings.contracts.CrmTaskWire

/** Deletes the task; a failure shows the delete-failure message. */
internal suspend fun deleteTask(
    store: WorkStore, view: View, onDeleted: (String) -> Unit, onBack: () -> Unit, resources: Resources,
    task: MutableState<CrmTaskWire>, error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        store.delete(task.value.id)
        // Haptic, onDeleted and onBack run only once the store delete returns; a throw skips all
        // three.
        Haptic.DESTRUCTIVE.play(view)
        onDeleted(task.value.id)
        onBack()
    } catch (e: Exception) {
        if (e is CancellationException) throw e // cancellation unwinds, not a failure to render
        // A fixed string, not the exception's text as filing shows.
        error.value = resources.getString(R.string.work_delete_failure)
    } finally {
        busy.value = false
    }
}
