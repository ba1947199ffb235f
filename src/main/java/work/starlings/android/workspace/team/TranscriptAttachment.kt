package work.starlings.android.workspace.team

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import work.starlings.contracts.ThreadMessageAttachment

// One attachment row; its callback is remembered per store so recomposition keeps the same lambda.
internal class TranscriptAttachment(private val store: ThreadStore) : @Composable (ThreadMessageAttachment) -> Unit {
    @Composable
    override fun invoke(file: ThreadMessageAttachment) {
        // Keyed on store, so the same lambda survives recomposition and is rebuilt only when the
        // store changes.
        val actions = remember(store) { { filename: String -> store.attachmentActions(filename) } }
        AttachmentView(file, store, actions)
    }
}
