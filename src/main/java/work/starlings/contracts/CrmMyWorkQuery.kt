/*
 * Builds a list of query name-value pairs from an assignee email, keyed assignee_email.
 */
package work.starlings.contracts

data class CrmMyWorkQuery(val assigneeEmail: String) {
    fun queryItems(): List<Pair<String, String>> {
        val items = mutableListOf<Pair<String, String>>()
        items.add("assignee_email" to assigneeEmail)
        return items
    }
}
