package work.starlings.contracts

/**
 * Query parameters for the calendar events read. Both bounds are required.
 */
data class CalendarEventsQuery(
    val timeMin: String,
    val timeMax: String,
) {
    /**
     * Always both pairs, time_min then time_max; the strings pass through unchecked and unencoded.
     */
    fun queryItems(): List<Pair<String, String>> {
        val items = mutableListOf<Pair<String, String>>()
        items.add("time_min" to timeMin)
        items.add("time_max" to timeMax)
        return items
    }
}
