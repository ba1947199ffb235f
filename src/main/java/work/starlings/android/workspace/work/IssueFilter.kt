package work.starlings.android.workspace.work

import work.starlings.contracts.CrmIssueQuery
import work.starlings.contracts.CrmIssueQueryDirection
import work.starlings.contracts.CrmIssueQueryState
import work.starlings.contracts.CrmIssueSort
import work.starlings.contracts.CrmIssueWire

/**
 * The Issues tab's filter, sort, and narrowing-search state, plus
 * everything that is pure about it: the server query it builds, the
 * narrowing match, the label/assignee/milestone choices, the load-more
 * merger, and the label-toggle set algebra.
 */
data class IssueFilter(
    val state: State = State.OPEN,
    val labels: List<String> = emptyList(),
    val assignee: String? = null,
    val milestone: String? = null,
    val sort: Sort = Sort.UPDATED,
    val ascending: Boolean = false,
    val search: String = "",
) {
    /** The menu's moves: each gives the filter with one dimension changed. */
    fun segmentChanged(next: State) = copy(state = next)
    fun sortBy(next: Sort) = copy(sort = next)
    fun clearLabels() = copy(labels = emptyList())
    fun toggleLabel(name: String) = copy(labels = toggled(name, labels))
    fun anyAssignee() = copy(assignee = null)
    /** "none" asks for issues nobody is assigned to; null for anyone's. */
    fun noAssignee() = copy(assignee = "none")
    fun selectAssignee(login: String) = copy(assignee = login)
    fun anyMilestone() = copy(milestone = null)
    fun noMilestone() = copy(milestone = "none")
    fun selectMilestone(number: String) = copy(milestone = number)

    /** The CRM `state` query values. */
    enum class State(val wire: String) {
        /**
         * These strings go to the server unchanged through query().
         */
        OPEN("open"),
        CLOSED("closed"),
        ALL("all"),
    }

    /** The CRM sort keys. */
    enum class Sort(val wire: String) {
        UPDATED("updated"),
        CREATED("created"),
        COMMENTS("comments"),
    }

    /** True when any dimension differs from the defaults. */
    val isNarrowed: Boolean
        get() = state != State.OPEN ||
            labels.isNotEmpty() ||
            assignee != null ||
            milestone != null ||
            sort != Sort.UPDATED ||
            ascending ||
            search.isNotEmpty()

    /**
     * The CRM query for this filter. The search text is not part of it.
     * Multiple labels join with `,`. `page` is 1-based; the first page
     * omits it.
     */
    fun query(projectId: String, page: Int = 1): CrmIssueQuery =
        CrmIssueQuery(
            projectId = projectId,
            state = CrmIssueQueryState(state.wire),
            labels = labels.takeIf { it.isNotEmpty() }?.joinToString(","),
            assignee = assignee,
            milestone = milestone,
            sort = CrmIssueSort(sort.wire),
            direction = CrmIssueQueryDirection(if (ascending) "asc" else "desc"),
            page = page.takeIf { it > 1 }?.toLong(),
        )

    /**
     * Whether two filter states ask the server for *different* data, i.e.
     * whether a re-fetch is needed rather than a local rebuild of the
     * visible set. The search text is not in the query, so it never
     * re-fetches.
     */
    fun asksServerDifferently(other: IssueFilter): Boolean =
        query(projectId = "") != other.query(projectId = "")

    /**
     * The narrowing match on the trimmed search text: title and labels
     * case-insensitively, or the number with or without the leading `#`.
     */
    fun matches(issue: CrmIssueWire): Boolean {
        val needle = search.trim()
        if (needle.isEmpty()) return true
        // The number test is a substring test on "#N", so "1" matches #1, #12 and #21.
        return issue.title.contains(needle, ignoreCase = true) ||
            "#${issue.number}".contains(needle) ||
            issue.number.toString() == needle ||
            issue.labels.any { it.contains(needle, ignoreCase = true) }
    }

    /**
     * The labels, assignees, and milestones the three pickers may offer:
     * every one seen in the loaded issues, plus the currently selected
     * labels.
     */
    fun choices(issues: List<CrmIssueWire>): Choices {
        // The selected labels are merged in so a chosen label stays offered even when no loaded
        // issue carries it; the sorted set also removes duplicates.
        val labels = (issues.flatMap { it.labels } + this.labels)
            .toSortedSet().toList()
        // A null assignees list counts as empty; logins from the list and the scalar field are
        // deduplicated together.
        val logins = (issues.flatMap { it.assignees.orEmpty().map { a -> a.login } } +
            // The scalar assignee login counts too.
            issues.mapNotNull { it.assigneeLogin })
            .toSortedSet().toList()
        // Keyed by title, so two milestones sharing a title keep only the number of the last issue
        // seen, and the picker lists them in title order.
        val milestones = sortedMapOf<String, String>() // title -> number
        issues.forEach { issue ->
            val number = issue.milestoneDetail?.number
            // Issues without a milestone number are skipped.
            if (number != null) milestones[issue.milestoneDetail!!.title] = number.toString()
        }
        return Choices(labels, logins, milestones.toList())
    }

    data class Choices(
        val labels: List<String>,
        val logins: List<String>,
        val milestones: List<Pair<String, String>>, // title, number
    )

    companion object {
        /** Toggle one label in the set, keeping it sorted. */
        fun toggled(one: String, current: List<String>): List<String> =
            if (current.contains(one)) (current - one).toSortedSet().toList()
            else (current + one).toSortedSet().toList()

        /** Append a freshly fetched page to the loaded issues, dropping
         *  any row whose id is already present. */
        fun appending(
            known: List<CrmIssueWire>,
            page: List<CrmIssueWire>,
        ): List<CrmIssueWire> {
            // Only ids from the already loaded list are checked, so rows repeated within the new
            // page itself are all kept; the known rows keep their order and lead the result.
            val seen = known.map { it.id }.toSet()
            return known + page.filterNot { it.id in seen }
        }
    }
}
