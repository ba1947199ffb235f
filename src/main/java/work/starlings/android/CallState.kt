package work.starlings.android

/**
 * What the call screen renders.
 */
sealed interface CallState {
    /** No call in progress. */
    data object Idle : CallState

    /** Connecting to the room. */
    data object Connecting : CallState

    /** Inside the room. */
    data object InCall : CallState

    /** Asked to join a room; waiting to be let in. */
    data object Knocking : CallState

    /** Waiting, with how many are waiting and, if known, the owner's name. */
    data class Waiting(
        val waitingCount: Int,
        val ownerName: String? = null,
    ) : CallState

    /**
     * Ended, with a reason. [summary], [room] and [connectedMs] are optional
     * details of the ended call; [left] and [failure] tell how it ended.
     */
    data class Ended(
        val reason: String,
        val summary: CallLog.Summary? = null,
        val room: String? = null,
        val connectedMs: Long? = null,
        val left: Boolean = false,
        val failure: Boolean = false,
    ) : CallState
}
