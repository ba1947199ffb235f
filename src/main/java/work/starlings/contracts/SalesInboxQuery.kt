/*
 * Builds the sales inbox query pairs in a fixed order, leaving out each null setting, so an
 * all-null query gives an empty list.
 */
package work.starlings.contracts

/** Query parameters for the sales inbox. */
data class SalesInboxQuery(
    val limit: Long? = null,
    val offset: Long? = null,
    val includeDismissed: Boolean? = null,
) {
    fun queryItems(): List<Pair<String, String>> = buildList {
        limit?.let { add("limit" to it.toString()) }
        offset?.let { add("offset" to it.toString()) }
        // The key is include_dismissed, with the value true or false.
        includeDismissed?.let { add("include_dismissed" to it.toString()) }
    }
}
