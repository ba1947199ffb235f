/*
 * Turns a changes query into parameters: since is always sent, and limit only when non-null.
 */
package work.starlings.contracts

public data class ThreadChangesQuery(
    public val since: String,
    public val limit: Long? = null,
) {
    public fun queryItems(): List<Pair<String, String>> = buildList {
        add("since" to since)
        limit?.let { add("limit" to it.toString()) }
    }
}
