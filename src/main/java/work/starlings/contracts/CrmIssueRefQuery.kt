/*
 * Turns an owner, repo and issue number into ordered name-value pairs for a query string.
 */
package work.starlings.contracts

data class CrmIssueRefQuery(
    val owner: String,
    val repo: String,
    val number: Long,
) {
    fun queryItems(): List<Pair<String, String>> = buildList {
        add("owner" to owner)
        add("repo" to repo)
        add("number" to number.toString())
    }
}
