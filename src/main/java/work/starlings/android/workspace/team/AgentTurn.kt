package work.starlings.android.workspace.team

import work.starlings.contracts.PeerWire
import work.starlings.contracts.ThreadMessageWire

/**
 * Whose turn it is in a thread with an agent: it is the agent's turn when a
 * human wrote last or the agent's reply is still streaming as a partial.
 */
object AgentTurn {

    /** The agent the dock addresses: the agent with [peerEmail] when given;
     * otherwise from the latest non-event message — a partial names its
     * sender, a message of mine names the first mentioned agent. Null hides
     * the member chrome. */
    public fun addressedAgent(
        peerEmail: String?,
        messages: List<ThreadMessageWire>,
        agents: List<PeerWire>,
    ): PeerWire? {
        if (peerEmail != null) {
            return agents.firstOrNull { it.email == peerEmail }
        }
        val last = messages.lastOrNull { !it.isEvent() } ?: return null
        if (last.isPartial()) return agents.firstOrNull { it.email == last.senderEmail }
        // A finished message from someone else addresses nobody.
        if (!last.isMine) return null
        // This picks the first agent in `agents` order whose email is mentioned, not the first
        // mention in the message.
        return agents.firstOrNull { it.email in (last.mentions ?: emptyList()) }
    }

    /** True when there is an agent and the latest non-event message is mine
     * or a streaming partial. */
    public fun awaiting(agent: PeerWire?, messages: List<ThreadMessageWire>): Boolean {
        if (agent == null) return false
        val last = messages.lastOrNull { !it.isEvent() } ?: return false
        return last.isMine || last.isPartial()
    }

    /** Busy AND still before the agent's stated `busyUntil` deadline; a
     * missing deadline counts as not working. */
    public fun isWorking(agent: PeerWire?, nowMs: Long): Boolean {
        if (agent == null) return false
        val busyUntil = agent.busyUntil ?: return false
        // The deadline must be strictly later than now; a deadline equal to now counts as done.
        return agent.presence == PeerStatus.BUSY && busyUntil > nowMs
    }

    /** Whether the working row shows: awaiting AND (the agent is working OR
     * the latest non-event message is younger than 20 seconds). */
    public fun showsWorkingRow(
        agent: PeerWire?,
        messages: List<ThreadMessageWire>,
        nowMs: Long,
    ): Boolean {
        if (!awaiting(agent, messages)) return false
        if (isWorking(agent, nowMs)) return true
        val last = messages.lastOrNull { !it.isEvent() } ?: return false
        // A message sent 19 s ago shows the row, and one sent 20 s ago does not. A `sentAt` in the
        // future gives a negative age, so the row shows.
        return nowMs - last.sentAt < 20_000L
    }

    /** The id of the latest non-event message when the agent [peerEmail],
     * one of [agents], posted it finished (neither withdrawn nor partial) and
     * it carries no reaction of mine yet; else null. */
    public fun persistentReactionMessageId(
        peerEmail: String?,
        messages: List<ThreadMessageWire>,
        agents: List<PeerWire>,
    ): String? {
        val email = peerEmail ?: return null
        // The peer must be one of the known agents, not just any sender.
        if (agents.none { it.email == email }) return null
        val last = messages.lastOrNull { !it.isEvent() } ?: return null
        val finished = last.senderEmail == email && !last.isWithdrawn() && !last.isPartial()
        // Any single reaction of mine is enough to return null.
        if (!finished || last.reactions.orEmpty().any { it.isMine }) return null
        return last.id
    }
}
