package work.starlings.contracts

data class CrmSubjectCountsQuery(
    val kind: CrmSubjectCountsQueryKind,
    val q: String? = null,
) {
    fun queryItems(): List<Pair<String, String>> {
        val items = mutableListOf<Pair<String, String>>()
        // Sends the enum constant's name; renaming a constant changes requests.
        items.add("kind" to kind.name)
        // Null q is omitted, but an empty string is sent.
        q?.let { items.add("q" to it) }
        return items
    }
}
