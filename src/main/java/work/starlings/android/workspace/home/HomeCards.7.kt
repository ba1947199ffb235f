package work.starlings.android.workspace.home

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import work.starlings.android.R
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType

// Inner box of the quick notes card: draws a prompt while the note is empty,
// then the supplied content.
@Composable
private fun quickNotesBox(
    palette: StarlingsPalette,
    notes: MutableState<String>,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Reading the state here recomposes on each edit, hiding the prompt at the first character
        // and restoring it when cleared.
        if (notes.value.isEmpty()) {
            Text(
                stringResource(R.string.home_note_prompt),
                color = palette.secondary.copy(alpha = 0.70f),
                style = StarlingsType.body,
            )
        }
        // Box overlays its children, so the content is drawn over the prompt.
        content()
    }
}
