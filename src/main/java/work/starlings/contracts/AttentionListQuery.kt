/*
 * Optional filters for listing attention items, which queryItems turns into query-string pairs.
 */
package work.starlings.contracts

data class AttentionListQuery(
    val state: AttentionListQueryState? = null,
    val threadId: String? = null,
    val subjectKind: CrmSubjectKind? = null,
    val subjectId: String? = null,
) {
    /** Non-null filters as ordered query-string pairs. */
    fun queryItems(): List<Pair<String, String>> {
        // Pairs come out in the fixed order state, thread_id, subject_kind, subject_id, and each
        // null filter is skipped, so a query with no filters yields an empty list.
        val items = mutableListOf<Pair<String, String>>()
        state?.let { items.add("state" to it.value) }
        threadId?.let { items.add("thread_id" to it) }
        subjectKind?.let { items.add("subject_kind" to it.value) }
        subjectId?.let { items.add("subject_id" to it) }
        return items
    }
}
