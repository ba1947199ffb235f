package work.starlings.android.workspace.team

/**
 * The shipped cadence values, kept out of the view-model so the numbers have one home.
 */
object TeamCadence {
    /** Poll interval for an open thread. */
    const val OPEN_THREAD_POLL_MS = 4_000L
    /** Poll interval for a thread while backgrounded. */
    const val BACKGROUND_THREAD_POLL_MS = 30_000L
    /**
     * Poll interval for the thread list, one minute.
     */
    const val THREAD_LIST_POLL_MS = 60_000L
    /** Poll interval for the roster. */
    const val ROSTER_POLL_MS = 30_000L
    /**
     * One second, the tightest interval here.
     */
    const val AGENT_TURN_POLL_MS = 1_000L
    /** How long a ring card stays up. */
    const val RING_LIFE_MS = 45_000L
    /** Grace period for an agent to accept. */
    const val AGENT_ACCEPT_GRACE_MS = 20_000L
    /** One week. */
    const val MUTE_MS = 7L * 24 * 60 * 60 * 1000
    const val MAX_CHARACTERS = 4000
    /**
     * Heartbeat interval, one minute.
     */
    const val HEARTBEAT_MS = 60_000L
}
