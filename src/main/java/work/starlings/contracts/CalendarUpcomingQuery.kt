/*
 * Builds query pairs: hours 48 gives hours=48, and null gives none.
 */
package work.starlings.contracts

data class CalendarUpcomingQuery(
    val hours: Long? = null
) {
    fun queryItems(): List<Pair<String, String>> = buildList {
        hours?.let { add("hours" to it.toString()) }
    }
}
