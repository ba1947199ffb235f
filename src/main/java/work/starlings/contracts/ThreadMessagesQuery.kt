package work.starlings.contracts

/**
 * Typed query for a thread's messages:
 *
 * - [before]: return the page older than this cursor.
 * - [since]: return messages newer than this cursor.
 * - [limit]: maximum number of messages to return.
 *
 * Defaults are null / omitted so `ThreadMessagesQuery()` encodes to no params.
 */
public data class ThreadMessagesQuery(
    public val before: String? = null,
    public val since: String? = null,
    public val limit: Long? = null,
) {
    /**
     * Flattened wire query items, in `before`, `since`, `limit` order
     * with values rendered verbatim, omitting null fields.
     */
    public fun queryItems(): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        // Only null is skipped; an empty cursor string still emits "before" with an empty value.
        before?.let { out += "before" to it }
        since?.let { out += "since" to it }
        // Decimal text, e.g. 50 becomes "50"; zero and negatives pass through.
        limit?.let { out += "limit" to it.toString() }
        return out
    }
}
