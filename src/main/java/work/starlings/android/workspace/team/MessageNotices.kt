package work.starlings.android.workspace.team

import work.starlings.contracts.ThreadKind
import work.starlings.contracts.ThreadSummaryWire

/** One fresh message to announce: where tapping leads, what it says and when it was sent. */
data class MessageNotice(
    val threadId: String,
    /** The workspace path that opens the thread, e.g. `/team/thread/<id>`. */
    val path: String,
    val title: String?,
    val body: String?,
    val sentAtMs: Long,
)

/**
 * Deciding which messages in a threads frame are fresh enough to announce. A thread is
 * announced when its last message is newer than the one seen in the previous frame, it is
 * unread, not the open thread and not muted; channels announce only with a mention of this
 * user, unless [plan]'s `allChannelMessages` is on. The first frame only records what is there.
 */
object MessageNotices {
    data class Plan(val seen: Map<String, Long>, val notices: List<MessageNotice>)

    fun plan(
        threads: List<ThreadSummaryWire>,
        seen: Map<String, Long>,
        activeThreadId: String?,
        lastObservedAt: Long?,
        allChannelMessages: Boolean,
        nowMs: Long = System.currentTimeMillis(),
    ): Plan {
        val next = seen.toMutableMap()
        val notices = mutableListOf<MessageNotice>()
        for (thread in threads) {
            val at = thread.lastMessageAt ?: continue
            next[thread.id] = at
            // Nothing is announced from the first frame; a thread new since the last frame counts
            // from the time that frame was observed.
            val since = seen[thread.id] ?: lastObservedAt ?: continue
            if (at <= since || !thread.unread || thread.id == activeThreadId || thread.isMuted(nowMs)) continue
            if (thread.kind != ThreadKind.DM && !allChannelMessages && !thread.hasMention) continue
            notices += MessageNotice(thread.id, "/team/thread/${thread.id}", thread.displayTitle, thread.lastMessagePreview, at)
        }
        return Plan(next, notices)
    }
}
