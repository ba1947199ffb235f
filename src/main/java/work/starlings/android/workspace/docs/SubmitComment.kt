/*
 * Submits a comment body and clears the input text only if submission succeeds.
 */
package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState

private suspend fun submitComment(
    onSubmit: suspend (String) -> Unit,
    body: String,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        onSubmit(body)
        text.value = ""
    } finally {
        busy.value = false
    }
}
