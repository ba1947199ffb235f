/*
 * Turns a subject-counts query into ordered name–value pairs, with kind always first and q only
 * when set.
 */
package work.starlings.contracts

data class CrmSubjectCountsQuery(
    val kind: CrmSubjectCountsQueryKind,
    val q: String? = null,
) {
    fun queryItems(): List<Pair<String, String>> {
        val items = mutableListOf<Pair<String, String>>()
        // Sends the kind's wire value.
        items.add("kind" to kind.value)
        // A null q adds no pair at all, not an empty one.
        q?.let { items.add("q" to it) }
        return items
    }
}
