package work.starlings.android.workspace.team

import work.starlings.contracts.PeerWire
import work.starlings.contracts.ThreadSummaryWire

/** Org-team DM rail ordering and stray-thread filtering. */
object TeamRail {
    /** Order the rail: most-recently-messaged 1:1 teammates first, peers with no message thread last. */
  fun order(peers: List<PeerWire>, directs: List<ThreadSummaryWire>): List<PeerWire> {
    // Rule logic works on emails only, so ordering does not depend on other PeerWire fields.
    val ordered = TeamRailRules.order(peers.map { it.email }, directs.map { TeamRailRules.Direct.of(it) })
    val byEmail = peers.associateBy { it.email }
    // If two peers share an email, the last one wins and appears once per duplicate.
    return ordered.mapNotNull { byEmail[it] }
  }

    /**
     * DM threads that do not fit the roster: any 1:1 chat whose peer is neither on the roster nor
     * the user themselves.
     */
  fun strays(directs: List<ThreadSummaryWire>, roster: List<PeerWire>, selfEmail: String?): List<ThreadSummaryWire> {
    // A set keeps each roster check constant-time across many threads.
    val rosterEmails = roster.map { it.email }.toSet()
    return directs.filter {
      TeamRailRules.isStray(TeamRailRules.Direct.of(it), rosterEmails, selfEmail)
    }
  }
}
