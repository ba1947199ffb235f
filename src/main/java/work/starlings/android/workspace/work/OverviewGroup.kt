/*
 * Lists the overview sections for each CRM subject kind, each with an id, an optional module Need
 * and an optional pane for its show-all link. groups looks up the kind's ordered list in layout
 * and drops entries whose Need is not in the given set; an unknown kind gives an empty list.
 */
package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectKind

/** Ordered groups per entity kind; modules without workspace support are removed, never greyed. */
enum class OverviewGroup(val id: String, val need: Need? = null, val showAll: SubjectPane? = null) {
    GOALS("goals"), SUBMISSION("submission"),
    TASKS("tasks", showAll = SubjectPane.TASKS),
    ISSUES("issues", Need.REPO, SubjectPane.ISSUES),
    CONTACTS("contacts"),
    OFFERS("offers", Need.OFFERS),
    LICENSES("licenses", Need.LICENSES),
    DECISIONS("decisions", showAll = SubjectPane.INTERACTIONS),
    DOCUMENTS("documents", Need.DOCS, SubjectPane.DOCUMENTS),
    HISTORY("history", showAll = SubjectPane.INTERACTIONS),
    RELATED("related");

    /** Module-backed panes. */
    enum class Need { REPO, DOCS, OFFERS, LICENSES }

    companion object {
        val layout = mapOf(
            "project" to listOf(GOALS, TASKS, ISSUES, CONTACTS, DECISIONS, DOCUMENTS, HISTORY, RELATED),
            "lead" to listOf(SUBMISSION, TASKS, CONTACTS, OFFERS, LICENSES, DECISIONS, DOCUMENTS, HISTORY, RELATED),
            "organization" to listOf(TASKS, CONTACTS, OFFERS, LICENSES, DECISIONS, DOCUMENTS, HISTORY, RELATED),
            "event" to listOf(TASKS, DECISIONS)
        )

        /**
         * A null module list grants both needs. Only OFFERS and LICENSES come from here, so REPO
         * and DOCS groups stay hidden unless the caller adds them.
         */
        fun moduleNeeds(workModules: List<String>?): Set<Need> = buildSet {
            if (workModules == null || workModules.contains("offers")) add(Need.OFFERS)
            if (workModules == null || workModules.contains("licenses")) add(Need.LICENSES)
        }

        /**
         * For example, a lead given only OFFERS drops LICENSES and DOCUMENTS.
         */
        fun groups(kind: CrmSubjectKind, has: Set<Need>): List<OverviewGroup> =
            layout[kind.value].orEmpty().filter { it.need == null || it.need in has }
    }
}
