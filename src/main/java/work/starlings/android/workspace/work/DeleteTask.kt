package work.starlings.android.workspace.work

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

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
