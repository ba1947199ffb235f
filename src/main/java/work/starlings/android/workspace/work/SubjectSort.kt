package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectWire

/** How subject lists are ordered: busiest first, or alphabetically. */
internal enum class SubjectSort(val id: String) {
    /** Most overdue, then most open tasks first, then by title. */
    BUSIEST("busiest"),

    /** By name, case-insensitively. */
    ALPHABETICAL("alphabetical");

    /** [subjects] in this order. */
    fun sorted(subjects: List<CrmSubjectWire>): List<CrmSubjectWire> = when (this) {
        // A null count is treated as zero, so such subjects sort among the quietest. Equal counts
        // fall back to title order.
        BUSIEST -> subjects.sortedWith(
            compareByDescending<CrmSubjectWire> { it.overdueTasks ?: 0L }
                .thenByDescending { it.openTasks ?: 0L }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.title },
        )
        ALPHABETICAL -> subjects.sortedWith(
            compareBy(String.CASE_INSENSITIVE_ORDER) { it.title },
        )
    }

    companion object {
        /**
         * A null or unknown id falls back to BUSIEST, so a stale stored id never fails.
         */
        fun of(id: String?): SubjectSort = SubjectSort.entries.find { it.id == id } ?: BUSIEST
    }
}
