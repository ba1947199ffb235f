/*
 * Builds query pairs for a range, and start and end are always added.
 */
package work.starlings.contracts

data class CalendarWorkItemsQuery(
    val start: String,
    val end: String,
    val includeDone: Boolean? = null
) {
    fun queryItems(): List<Pair<String, String>> = buildList {
        add("start" to start)
        add("end" to end)
        // This is skipped when null, and true is sent as "true".
        includeDone?.let { add("include_done" to it.toString()) }
    }
}
