package work.starlings.android.workspace.team

import androidx.compose.runtime.Composable

// Link preview card for the text of a message row.
internal class TranscriptMessageLink(private val row: TranscriptRow, private val store: ThreadStore) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only a Message row works here; any other row makes the cast throw.
        MessageLinkCard((row as TranscriptRow.Message).message.text, store)
    }
}
