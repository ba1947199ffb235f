/*
 * Holds issue filter options and flattens the set ones into ordered name-value pairs.
 */
package work.starlings.contracts

public data class CrmIssueQuery(
    val projectId: String,
    val state: CrmIssueQueryState? = null,
    val labels: String? = null,
    val assignee: String? = null,
    val milestone: String? = null,
    val creator: String? = null,
    val sort: CrmIssueSort? = null,
    val direction: CrmIssueQueryDirection? = null,
    val limit: Long? = null,
    val page: Long? = null,
) {
    /**
     * project_id always comes first; null filters are skipped, so an all-default query yields one
     * pair.
     */
    public fun queryItems(): List<Pair<String, String>> = buildList {
        add("project_id" to projectId)
        // Enum-typed fields contribute their value string.
        state?.let { add("state" to it.value) }
        labels?.let { add("labels" to it) }
        assignee?.let { add("assignee" to it) }
        milestone?.let { add("milestone" to it) }
        creator?.let { add("creator" to it) }
        sort?.let { add("sort" to it.value) }
        direction?.let { add("direction" to it.value) }
        // Numbers become decimal text, e.g. limit 50 gives "50".
        limit?.let { add("limit" to it.toString()) }
        page?.let { add("page" to it.toString()) }
    }
}
