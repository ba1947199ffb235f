/*
 * Turns a project id into a single project_id query pair, whose nullable value slot is never null
 * here.
 */
package work.starlings.contracts

data class CrmProjectQuery(
    val projectId: String,
) {
    fun queryItems(): List<Pair<String, String?>> {
        val items = mutableListOf<Pair<String, String?>>()
        items.add("project_id" to projectId)
        return items
    }
}
