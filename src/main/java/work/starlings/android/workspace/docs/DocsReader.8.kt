package work.starlings.android.workspace.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.StarlingsField

// Text input with a submit and a cancel button; submits the trimmed text and
// disables the submit button while a submission is running or the text is blank.
@Composable
private fun Composer(
    placeholder: String,
    submit: String,
    onSubmit: suspend (String) -> Unit,
    onCancel: () -> Unit,
) {
    var text by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    // Submissions launched here are cancelled when the composer leaves the composition.
    val scope = rememberCoroutineScope()
    // Whitespace-only text trims to empty, which keeps submit disabled.
    val trimmed = text.trim()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        StarlingsField(
            value = text,
            onValueChange = { text = it },
            placeholder = placeholder,
            singleLine = false,
            minLines = 6,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FilledButton(
                label = submit,
                onClick = {
                    submitting = true
                    scope.launch {
                        try {
                            // Sends the value trimmed at the last recomposition, and clears the
                            // field only when onSubmit returns normally, so a failed submission
                            // leaves the typed text in place.
                            onSubmit(trimmed)
                            text = ""
                        } catch (e: Exception) {
                            // Keep the text so the user can retry.
                        }
                        // Runs after both success and a caught exception, re-enabling the button
                        // either way.
                        submitting = false
                    }
                },
                enabled = !submitting && trimmed.isNotEmpty(),
                compact = true,
            )
            PlainButton(label = stringResource(R.string.docs_cancel), onClick = onCancel)
        }
    }
}
