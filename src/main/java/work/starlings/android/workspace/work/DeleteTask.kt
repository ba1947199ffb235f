/*
 * Removes tasks through WorkStore and shows a Compose dialog to confirm the removal. Both
 * top-level deleteTask overloads play the destructive haptic only after delete returns. The
 * SubjectTasksState one then reloads that state and lets failures propagate. The screen one calls
 * onDeleted and then onBack, turns non-cancellation failures into a localized message and always
 * clears busy.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import android.view.View
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import work.starlings.android.R
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.CrmTaskWire

/** Deletes a task. */
suspend fun WorkStore.deleteTask(id: String) = delete(id)

/** Confirms deleting a task. */
@Composable
fun TaskDeleteDialog(
    title: String,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = Starlings.colors
    // Dismissing outside the dialog and tapping Cancel both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = stringResource(R.string.work_delete_title, title),
                style = StarlingsType.headline,
                color = colors.primary,
            )
        },
        text = {
            Text(
                text = stringResource(R.string.work_delete_message),
                style = StarlingsType.body,
                color = colors.secondary,
            )
        },
        confirmButton = {
            TextButton(onClick = onDelete) {
                Text(stringResource(R.string.work_delete), color = colors.danger)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.work_cancel), color = colors.primary)
            }
        },
        containerColor = colors.elevated,
    )
}

/**
 * The haptic and the reload run only if delete does not throw.
 */
suspend fun deleteTask(store: WorkStore, id: String, state: SubjectTasksState) {
    store.delete(id)
    state.haptic.fire(Haptic.DESTRUCTIVE)
    state.load()
}

/** Deletes the task; a failure shows the delete-failure message. */
internal suspend fun deleteTask(
    store: WorkStore, view: View, onDeleted: (String) -> Unit, onBack: () -> Unit, resources: Resources,
    task: MutableState<CrmTaskWire>, error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        // A throw here skips the haptic and both callbacks, so a failed delete neither reports the
        // id nor calls onBack.
        store.delete(task.value.id)
        Haptic.DESTRUCTIVE.play(view)
        onDeleted(task.value.id)
        // onDeleted receives the id before onBack is invoked.
        onBack()
    } catch (e: Exception) {
        if (e is CancellationException) throw e // cancellation unwinds, not a failure to render
        error.value = resources.getString(R.string.work_delete_failure)
    } finally {
        // This runs on success, failure and cancellation, so busy is cleared even when the
        // coroutine is cancelled.
        busy.value = false
    }
}
