/*
 * Each teammate row takes one of these variants; five carry the peer's devices, while the focused,
 * unavailable, agent and offline states carry only a time or a flag.
 */
package work.starlings.android.workspace.team

import work.starlings.contracts.PeerIntent

/**
 * What one teammate's row should say about them.
 */
sealed interface PeerLine {
    data class Active(val devices: List<PeerDevice>) : PeerLine

    data class Available(val slug: String?, val devices: List<PeerDevice>) : PeerLine

    /**
     * Unlike FocusedUntil, a busy or unavailable state may have no end time, since untilMs is
     * nullable.
     */
    data class Busy(val untilMs: Long?, val devices: List<PeerDevice>) : PeerLine

    data class FocusedUntil(val untilMs: Long) : PeerLine

    data class InMeeting(val participants: Long, val devices: List<PeerDevice>) : PeerLine

    data class Unavailable(val untilMs: Long?) : PeerLine

    data class Agent(val working: Boolean) : PeerLine

    data class Intent(val intent: PeerIntent, val devices: List<PeerDevice>) : PeerLine

    data class Offline(val lastSeenMs: Long?) : PeerLine
}
