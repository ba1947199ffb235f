package work.starlings.contracts

/**
 * Repo selector for CRM routes, sent as the `owner`/`repo` query parameters.
 */
data class CrmRepoQuery(val owner: String, val repo: String) {
    /**
     * Returns owner before repo, one pair each; values are added without encoding.
     */
    fun queryItems(): List<Pair<String, String>> {
        val items = mutableListOf<Pair<String, String>>()
        items.add("owner" to owner)
        items.add("repo" to repo)
        return items
    }
}
