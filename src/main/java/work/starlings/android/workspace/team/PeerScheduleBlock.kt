package work.starlings.android.workspace.team

/**
 * One busy / available block on a peer's day.
 */
data class PeerScheduleBlock(
    val kind: Kind,
    val start: Long,
    val end: Long,
) {
    /**
     * Only two kinds exist, so every block is busy or available.
     */
    enum class Kind { AVAILABLE, BUSY }
}
