package work.starlings.android.workspace.work

import work.starlings.contracts.CrmIssueFacetsResponse
import work.starlings.contracts.CrmIssueLabel
import work.starlings.contracts.CrmIssueMilestone
import work.starlings.contracts.CrmIssueUser

/**
 * A company's label / milestone / assignee facets, kept together as one
 * value type.
 */
data class IssueFacets(
    val labels: List<CrmIssueLabel> = emptyList(),
    val milestones: List<CrmIssueMilestone> = emptyList(),
    val assignees: List<CrmIssueUser> = emptyList(),
) {
    /**
     * True only when all three lists are empty; a single label, milestone or assignee makes it
     * non-empty.
     */
    fun isEmpty(): Boolean = labels.isEmpty() && milestones.isEmpty() && assignees.isEmpty()

    /** The milestones that carry a number, as number to title pairs. */
    val numbered: List<Pair<Long, String>>
        get() = milestones.mapNotNull { milestone -> milestone.number?.let { it to milestone.title } }

    companion object {
        /** Facets with no labels, milestones or assignees. */
        val NONE: IssueFacets = IssueFacets()

        /**
         * Takes the three response lists as given, with no filtering, sorting or deduplication.
         */
        fun of(response: CrmIssueFacetsResponse) = IssueFacets(
            labels = response.labels,
            milestones = response.milestones,
            assignees = response.assignees,
        )
    }
}
