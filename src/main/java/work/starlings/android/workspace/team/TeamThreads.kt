package work.starlings.android.workspace.team

import work.starlings.contracts.ThreadKind
import work.starlings.contracts.ThreadSummaryWire

/**
 * One threads frame, filed for the Team surface: the 1:1 conversations, the group ones, and the
 * threads with unread messages. The open thread counts as read.
 */
data class TeamThreads(
    val directs: List<ThreadSummaryWire>,
    val groups: List<ThreadSummaryWire>,
    val unread: List<ThreadSummaryWire>,
) {
    /** The peers whose 1:1 conversation has unread messages. */
    val unreadPeerEmails: Set<String>
        get() = unread.filter { it.kind == ThreadKind.DM && !it.isGroup }
            .mapNotNull { it.peerEmail ?: it.peers?.singleOrNull()?.email }
            .toSet()

    companion object {
        val EMPTY = TeamThreads(emptyList(), emptyList(), emptyList())

        fun of(threads: List<ThreadSummaryWire>, activeThreadId: String?): TeamThreads {
            val dms = threads.filter { it.kind == ThreadKind.DM }
            return TeamThreads(
                directs = dms.filterNot { it.isGroup },
                groups = dms.filter { it.isGroup },
                unread = threads.filter { it.unread && it.id != activeThreadId },
            )
        }
    }
}
