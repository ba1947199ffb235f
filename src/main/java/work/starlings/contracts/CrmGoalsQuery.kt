/*
 * Builds ordered query pairs for a goals request.
 */
package work.starlings.contracts

data class CrmGoalsQuery(
    val projectId: String,
    val includeClosed: Boolean? = null,
) {
    fun queryItems(): List<Pair<String, String>> = buildList {
        add("project_id" to projectId)
        // include_closed is added only when set, as "true" or "false".
        includeClosed?.let { add("include_closed" to it.toString()) }
    }
}
