/*
 * Builds the ordered query parameters for a decisions lookup of one subject.
 */
package work.starlings.contracts

data class CrmDecisionsQuery(
    val subjectKind: CrmSubjectKind,
    val subjectId: String,
    val limit: Long? = null,
) {
    fun queryItems(): List<Pair<String, String?>> = buildList {
        add("subject_kind" to subjectKind.value)
        add("subject_id" to subjectId)
        // A null limit adds no parameter at all.
        limit?.let { add("limit" to it.toString()) }
    }
}
