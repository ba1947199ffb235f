/*
 * Wraps one search term and exposes it as a single "q" key-value query parameter.
 */
package work.starlings.contracts

data class CrmOrganizationsQuery(
    val q: String,
) {
    fun queryItems(): List<Pair<String, String>> =
        buildList { add("q" to q) }
}
