/*
 * Lists the search text and time zone as unchanged query pairs, leaving out null values.
 */
package work.starlings.contracts

/** Query parameters for search. */
data class SearchQuery(
    val q: String? = null,
    val tz: String? = null,
) {
    fun queryItems(): List<Pair<String, String>> = buildList {
        q?.let { add("q" to it) }
        tz?.let { add("tz" to it) }
    }
}
