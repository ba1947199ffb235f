/*
 * Turns thread summaries into Direct records and applies two rules to them. order ranks roster
 * emails by each peer's latest 1:1 message time. isStray flags 1:1 chats whose peer is neither the
 * user nor on the roster.
 */
package work.starlings.android.workspace.team

import work.starlings.contracts.ThreadKind
import work.starlings.contracts.ThreadSummaryWire

/** Pure org-team rail rules: ordering plus stray-DM grouping. */
object TeamRailRules {
  data class Direct(
    val kind: String,
    val isGroup: Boolean,
    val peerEmail: String?,
    val lastMessageAt: Double?,
  ) {
    val isOneToOne: Boolean get() = kind == DIRECT_KIND && !isGroup

    companion object {
      fun of(thread: ThreadSummaryWire) = Direct(
        kind = if (thread.kind == ThreadKind.DM) DIRECT_KIND else "other",
        isGroup = thread.isGroup,
        peerEmail = thread.peerEmail,
        lastMessageAt = thread.lastMessageAt?.toDouble(),
      )
    }
  }

  fun order(emails: List<String>, directs: List<Direct>): List<String> {
    val activity = LinkedHashMap<String, Double>()
    for (direct in directs) {
      if (!direct.isOneToOne) continue
      val peerEmail = direct.peerEmail ?: continue
      val at = direct.lastMessageAt ?: continue
      val previous = activity[peerEmail]
      // Keeps only the newest timestamp per peer; on a tie, the first one seen stays.
      if (previous != null && previous >= at) continue
      activity[peerEmail] = at
    }
    // Active peers come first, newest first: a at 5.0 and b at 9.0 gives b, a. Sorting is stable,
    // so peers with no activity keep their input order.
    val withLatest = emails.filter { activity.containsKey(it) }
      .sortedByDescending { activity[it] ?: 0.0 }
    val rest = emails.filter { !activity.containsKey(it) }
    return withLatest + rest
  }

  fun isStray(direct: Direct, rosterEmails: Set<String>, selfEmail: String?): Boolean {
    if (!direct.isOneToOne) return false
    val peerEmail = direct.peerEmail ?: return false
    return peerEmail != selfEmail && peerEmail !in rosterEmails
  }

  const val DIRECT_KIND = "dm"
}
