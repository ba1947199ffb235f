/*
 * Builds query parameter pairs from an optional glossary filter, omitting each null field, so an
 * empty filter yields an empty list.
 */
package work.starlings.contracts

data class GlossaryQuery(
    val subjectKind: GlossaryQuerySubjectKind? = null,
    val subjectId: String? = null,
) {
    fun queryItems(): List<Pair<String, String>> = buildList {
        subjectKind?.let { add("subject_kind" to it.value) }
        subjectId?.let { add("subject_id" to it) }
    }
}
