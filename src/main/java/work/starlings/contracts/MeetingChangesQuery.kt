package work.starlings.contracts

/** Query for meeting changes (since, optional limit). */
public data class MeetingChangesQuery(
    public val since: String,
    public val limit: Long? = null,
) {
    /** Query pairs for the changes feed. */
    public fun queryItems(): List<Pair<String, String>> = buildList {
        add("since" to since)
        // A null limit is left out rather than sent empty; since always comes first.
        if (limit != null) add("limit" to limit.toString())
    }
}
