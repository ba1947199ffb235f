package work.starlings.contracts

/**
 * Параметры запроса списка репозиториев GitHub; `q` передаётся только если задан.
 */
data class CrmGithubReposQuery(
    val q: String? = null,
) {
    /**
     * Null q adds no pair, so the result may be empty.
     */
    fun queryItems(): List<Pair<String, String>> = buildList {
        q?.let { add("q" to it) }
    }
}
