package work.starlings.android.workspace.team

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

// Coroutine body of a jump to a parent message: lands the list on the message with this id.
internal suspend fun jumpToParentLanding(id: String, store: ThreadStore, goneEarlier: String, agentEmails: Set<String>, list: LazyListState, jumping: MutableState<Boolean>) {
    // Only reorders the arguments, because transcriptLand takes the target id last, after jumping.
    transcriptLand(store, goneEarlier, agentEmails, list, jumping, id)
}
