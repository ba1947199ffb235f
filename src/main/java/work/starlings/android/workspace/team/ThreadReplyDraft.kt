package work.starlings.android.workspace.team

import work.starlings.contracts.ThreadMessageWire

/** The reply target a draft is bound to. */
internal data class ThreadReplyDraft(val parentMessageId: String? = null) {
    /** A draft bound to [message] if it is replyable, else null. */
    fun select(message: ThreadMessageWire): ThreadReplyDraft? =
        if (message.isReplyable()) ThreadReplyDraft(message.id) else null

    /** Whether the stored parent is still a replyable message present in the thread. */
    fun isValid(messages: List<ThreadMessageWire>): Boolean {
        // A draft with no parent is not a reply, so nothing can invalidate it.
        val ref = parentMessageId ?: return true
        // Fails once the parent is gone, withdrawn or partial.
        return messages.any { it.id == ref && it.isReplyable() }
    }
}
