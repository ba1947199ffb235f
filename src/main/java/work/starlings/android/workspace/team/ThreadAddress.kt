package work.starlings.android.workspace.team

import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.PeerWire
import work.starlings.contracts.ThreadKind
import work.starlings.contracts.ThreadPeer
import work.starlings.contracts.ThreadSummaryWire

/** One address you can open a conversation at, with what to call it. */
data class ThreadAddress(
  val target: ThreadTarget,
  val naming: Naming,
) {
  /** What to call this address; each kind of target carries what its title is built from. */
  sealed interface Naming {
    /** The whole team thread. */
    data object Everyone : Naming

    /** A direct thread with a known peer. */
    data class OfPeer(val peer: PeerWire) : Naming

    /** A thread about a CRM record, named by the record's title. */
    data class OfSubject(val title: String, val kind: CrmSubjectKind) : Naming

    /**
     * A group thread. [names] are the others' short names, [people] counts everyone in it,
     * the user included.
     */
    data class OfGroup(val names: String, val people: Int) : Naming

    /**
     * A direct thread read from a wire summary. [title] is the peer's trimmed name, or their
     * short name when that is blank; [preview] is the last message, if any.
     */
    data class OfDirect(
      val title: String,
      val shortName: String,
      val preview: String?,
    ) : Naming
  }

  /** Row id, prefixed by the kind of target so ids of different kinds stay distinct. */
  val id: String
    get() = when (val target = this.target) {
      // The team id has no prefix. Group ids join emails in stored order, so only a sorted list
      // gives one id per set of people.
      ThreadTarget.Team -> TEAM_THREAD_ID
      is ThreadTarget.Subject -> "${target.kind}:${target.id}"
      is ThreadTarget.Peer -> "peer:${target.email}"
      is ThreadTarget.Group -> "group:${target.emails.joinToString(",")}"
    }

  /** Email of the peer for direct threads; null for group, subject and team threads. */
  val peerEmail: String?
    get() = (target as? ThreadTarget.Peer)?.email

  companion object {
    const val TEAM_THREAD_ID = "team"

    const val GROUP_MAXIMUM_OTHERS = 11

    val team = ThreadAddress(
      target = ThreadTarget.Team,
      naming = Naming.Everyone,
    )

    fun peer(peer: PeerWire) =
      ThreadAddress(
        target = ThreadTarget.Peer(peer.email),
        naming = Naming.OfPeer(peer),
      )

    fun subject(kind: CrmSubjectKind, id: String, title: String) =
      ThreadAddress(
        target = ThreadTarget.Subject(kind, id),
        naming = Naming.OfSubject(title, kind),
      )

    /** Builds a group from picked peers, sorted by email for both target and naming. */
    fun group(peers: List<PeerWire>) = peers.sortedBy { it.email }.let { author ->
      ThreadAddress(
        target = ThreadTarget.Group(author.map { it.email }),
        naming = Naming.OfGroup(
          names = author.joinToString(", ") { it.shortName },
          people = author.size + 1,
        ),
      )
    }

    /** Group row from a summary; null unless the summary is a group. The target's emails are
     *  sorted, while the names keep wire order. */
    fun group(summary: ThreadSummaryWire): ThreadAddress? {
      if (!summary.isGroup) return null
      // A group summary without a peer list still gets a row: empty names, people of 1, id
      // "group:".
      val roster = summary.peers ?: emptyList()
      // Sorting makes the id match the one group(peers) builds for the same people; for example,
      // wire order b@x, a@x gives group:a@x,b@x.
      val sorted = roster.map { it.email }.sorted()
      return ThreadAddress(
        target = ThreadTarget.Group(sorted),
        naming = Naming.OfGroup(
          names = roster.joinToString(", ") { it.shortName },
          people = roster.size + 1,
        ),
      )
    }

    /** Direct (1:1) row from a summary; null for groups and other kinds. Falls back to the wire
     *  `peerEmail`/`peerName` when `peers` is missing or empty. */
    fun direct(summary: ThreadSummaryWire): ThreadAddress? {
      // A DM summary marked as a group is left to group(summary), so a summary never yields both a
      // direct and a group row.
      if (summary.kind != ThreadKind.DM || summary.isGroup) return null
      // The peer list wins over the flat peerEmail fields; with neither, there is no row.
      val peer = summary.peers?.firstOrNull()
        ?: summary.peerEmail?.let { ThreadPeer(email = it, name = summary.peerName) }
        ?: return null
      // A null or whitespace-only name becomes empty, so the title falls back to the short name.
      val roster = peer.name?.trim().orEmpty()
      return ThreadAddress(
        target = ThreadTarget.Peer(peer.email),
        naming = Naming.OfDirect(
          title = roster.ifEmpty { peer.shortName },
          shortName = peer.shortName,
          preview = summary.lastMessagePreview,
        ),
      )
    }
  }
}
