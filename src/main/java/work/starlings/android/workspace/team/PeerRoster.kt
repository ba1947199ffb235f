package work.starlings.android.workspace.team

import work.starlings.contracts.IncomingRing
import work.starlings.contracts.PeerWire
import work.starlings.contracts.PeersResponse

/**
 * One peers response, reduced to what the rows need. [others] and [me] read the
 * server's order rather than re-sort it.
 */
data class PeerRoster(
    val peers: List<PeerWire>,
    val incomingRing: IncomingRing? = null,
) {
    /** Everyone listed except the user's own entry. */
    val others: List<PeerWire> get() = peers.filterNot { it.isSelf }

    /** The user's own entry, when the response flagged one. */
    val me: PeerWire? get() = peers.firstOrNull { it.isSelf }

    /** [others] split into the people and the agents, each keeping [others]' order. */
    val people: List<PeerWire> get() = others.filterNot(PeerWire::isAgent)
    /**
     * people and agents split others by the same isAgent test, so each non-self peer lands in
     * exactly one. All these lists are rebuilt on every read.
     */
    val agents: List<PeerWire> get() = others.filter(PeerWire::isAgent)

    /**
     * The ring a teammate rang you, when it is live at [nowMs].
     */
    fun liveRing(nowMs: Long): IncomingRing? = incomingRing?.takeIf { it.expiresAt > nowMs }

    /** This roster with presence stripped from every peer and no incoming ring. */
    fun withoutPresence(): PeerRoster = PeerRoster(peers.map { it.withoutPresence() })

    companion object {
        // Has no incoming ring, so liveRing returns null at any time, and every derived list is
        // empty.
        val EMPTY = PeerRoster(peers = emptyList())

        /** Builds a roster from the peers and incoming ring of a [PeersResponse]. */
        fun of(wire: PeersResponse): PeerRoster = PeerRoster(wire.peers, wire.incomingRing)
    }
}
