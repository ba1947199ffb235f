package work.starlings.android.workspace.team

import androidx.compose.runtime.MutableState

import work.starlings.android.MentionMatching

/**
 * Send a reply to [parent], mentioning the matching [candidates]. On success the
 * reply draft resets; on failure the text goes back into the draft so the reply
 * is never silently lost.
 */
internal suspend fun sendReply(
    store: ThreadStore,
    text: String,
    candidates: List<String>,
    parent: String,
    draft: MutableState<String>,
    replyDraft: MutableState<ThreadReplyDraft?>,
) {
    // Mention ids come from the text as sent, matched against candidates.
    val ids = MentionMatching.mentions(text, candidates)
    if (store.send(text, ids, replyToMessageId = parent)) {
        // Only replyDraft resets here; on failure it stays as is, so the parent target survives a
        // retry.
        replyDraft.value = ThreadReplyDraft()
    } else {
        // Put the text back so the failed reply can be retried.
        draft.value = text
    }
}
