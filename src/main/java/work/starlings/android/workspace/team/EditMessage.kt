package work.starlings.android.workspace.team

import androidx.compose.runtime.MutableState

import work.starlings.contracts.ThreadMessageWire

/**
 * Save an in-place edit. A failed edit returns the text to the draft field and
 * re-opens editing on the same message rather than silently dropping it.
 */
suspend fun editMessage(
    store: ThreadStore,
    target: ThreadMessageWire,
    text: String,
    draft: MutableState<String>,
    editing: MutableState<ThreadMessageWire?>,
) {
    // Only a false return restores the draft; a thrown exception skips this and propagates.
    if (!store.edit(target, text)) {
        // Keep the text and re-open editing so a failed save can be retried
        // rather than silently dropped.
        draft.value = text
        editing.value = target
    }
}
