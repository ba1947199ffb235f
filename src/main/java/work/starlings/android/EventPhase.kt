package work.starlings.android

/** Event temporal buckets with their wire value and display label. */
enum class EventPhase(val wire: String, val label: String) {
    UPCOMING("upcoming", "Upcoming"),
    /**
     * The wire value "live" is independent of the "Today" label. Relabel without changing it.
     */
    LIVE("live", "Today"),
    PAST("past", "Past");

    /** Every phase except PAST is open. */
    val isOpen: Boolean get() = this != PAST
}
