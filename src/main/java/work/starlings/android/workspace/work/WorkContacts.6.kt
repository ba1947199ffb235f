package work.starlings.android.workspace.work

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.StarlingsPalette

/**
 * Only invokes onClick, so any deletion or dialog dismissal has to happen in the caller's lambda.
 */
@Composable
private fun ContactDeleteDialogDeleteButton(
    onClick: () -> Unit,
    palette: StarlingsPalette,
) {
    TextButton(onClick = onClick) {
        // The danger color sets the destructive action apart from the primary-colored cancel
        // button.
        Text(text = stringResource(R.string.work_delete), color = palette.danger)
    }
}

@Composable
private fun ContactDeleteDialogCancelButton(
    onClick: () -> Unit,
    palette: StarlingsPalette,
) {
    TextButton(onClick = onClick) {
        Text(text = stringResource(R.string.work_cancel), color = palette.primary)
    }
}
