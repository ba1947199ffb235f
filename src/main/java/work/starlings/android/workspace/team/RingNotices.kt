package work.starlings.android.workspace.team

import work.starlings.contracts.IncomingRing
import work.starlings.contracts.RingKind

/** Deciding what to show for a ring — including how the shade entry goes
 *  away.
 *
 *  [announced] is the key of the last ring the user has already been
 *  told about. No ring → nothing to offer and the marker is dropped;
 *  the same ring still current → stay silent; a different ring → offer
 *  it. */
object RingNotices {

    data class Plan(val notice: RingNotice?, val announced: String?)

    fun plan(ring: IncomingRing?, announced: String?, roomLink: (String) -> String?): Plan {
        /**
         * Dropping the marker means the same ring, if it reappears later, is offered again.
         */
        if (ring == null) return Plan(notice = null, announced = null)
        /**
         * createdAt is integer-divided by 1000, so 1500 and 1999 give the same key, while 2000
         * gives a new one.
         */
        val key = "${ring.callerEmail}#${ring.createdAt / 1000}"
        /**
         * The marker is kept, so repeated plans for the current ring stay silent.
         */
        if (key == announced) return Plan(notice = null, announced = announced)
        val kind = ring.ringKind
        return Plan(
            RingNotice(
                key = key,
                callerName = ring.callerDisplayName,
                // Only a wave carries a join link for the room.
                roomSlug = ring.roomSlug,
                joinUrl = ring.roomSlug?.takeIf { kind == RingKind.WAVE }?.let(roomLink),
                isCall = kind == RingKind.CALL,
                isAgentAsk = kind == RingKind.AGENT_START,
            ),
            key,
        )
    }
}
