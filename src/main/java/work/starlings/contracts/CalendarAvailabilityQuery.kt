package work.starlings.contracts

/** The whole days whose availability is asked for, first and last. */
data class CalendarAvailabilityQuery(
    val from: String,
    val to: String,
) {
    fun queryItems(): List<Pair<String, String>> = listOf("from" to from, "to" to to)
}
