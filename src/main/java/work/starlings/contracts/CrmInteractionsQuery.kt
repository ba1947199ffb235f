/*
 * Holds optional interaction filters and converts the non-null ones into query parameter pairs.
 */
package work.starlings.contracts

data class CrmInteractionsQuery(
    val projectId: String? = null,
    val leadId: String? = null,
    val organizationId: String? = null,
    val limit: Long? = null
) {
    /**
     * Pairs come out in a fixed field order, and an all-null query yields an empty list.
     */
    fun queryItems(): List<Pair<String, String>> = buildList {
        projectId?.let { add("project_id" to it) }
        leadId?.let { add("lead_id" to it) }
        organizationId?.let { add("organization_id" to it) }
        limit?.let { add("limit" to it.toString()) }
    }
}
