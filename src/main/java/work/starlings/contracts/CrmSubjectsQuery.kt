/*
 * Holds filters for a subject listing and turns them into ordered name-value query pairs. Only
 * kind is required, and each optional filter is added only when it is non-null.
 */
package work.starlings.contracts

data class CrmSubjectsQuery(
    val kind: CrmSubjectKind,
    val q: String? = null,
    val status: String? = null,
    val today: String? = null,
    val partner: Boolean? = null,
    val agency: Boolean? = null,
    val existingClient: Boolean? = null,
    val industry: String? = null,
    val country: String? = null,
    val source: String? = null,
    val limit: Long? = null,
) {
    /** Query parameters in a fixed order; unset filters are left out. */
    fun queryItems(): List<Pair<String, String>> =
        buildList {
            // Kind always comes first, taken from its value property, so the list is never empty.
            add("kind" to kind.value)
            q?.let { add("q" to it) }
            status?.let { add("status" to it) }
            today?.let { add("today" to it) }
            partner?.let { add("partner" to it.toString()) }
            agency?.let { add("agency" to it.toString()) }
            // Booleans are sent as "true" or "false", and this key is snake_case.
            existingClient?.let { add("existing_client" to it.toString()) }
            industry?.let { add("industry" to it) }
            country?.let { add("country" to it) }
            source?.let { add("source" to it) }
            limit?.let { add("limit" to it.toString()) }
        }
}
