package work.starlings.android.workspace.team

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// onReact hands up just the picked emoji; the reaction is sent in its own coroutine.
internal class TranscriptReactionHandler (private val scope: CoroutineScope, private val store: ThreadStore, private val row: TranscriptRow) : (String) -> Unit {
    override fun invoke(emoji: String) {
        // The cast runs inside the coroutine, so a non-Message row fails there, not in invoke.
        scope.launch { store.react((row as TranscriptRow.Message).message, emoji) }
    }
}
