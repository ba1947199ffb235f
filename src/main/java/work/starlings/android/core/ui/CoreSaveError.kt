/*
 * Shows a save failure as an alert dialog in the Starlings colours; tapping outside the dialog and
 * pressing OK both call the same onDismiss, so the caller clears its error state in one place.
 */
package work.starlings.android.core.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.Starlings

/** The save failure alert: the server's message under "Unable to save", dismissed with OK. */
@Composable
internal fun CoreSaveError(message: String, onDismiss: () -> Unit) {
    // The theme colours are read once here and reused by every slot of the dialog below.
    val colors = Starlings.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.core_ok), color = colors.primary) } },
        title = { Text(stringResource(R.string.core_unable_to_save), color = colors.primary) },
        text = { Text(message, color = colors.secondary) },
        containerColor = colors.elevated,
    )
}
