/*
 * Turns a CRM issue detail into what an issue thread shows: short summaries of GitHub timeline
 * events, one dated list that mixes comments and events, a display state, a list row, the owner
 * logins and the edits a title/body change needs. entries calls summary for each timeline event
 * and keeps only those it can phrase, using TaskDates.parse for every timestamp. Every function is
 * stateless, so calls can run in any order.
 */
package work.starlings.android.workspace.work

import work.starlings.contracts.CrmIssueDetailWire
import work.starlings.contracts.CrmIssueEvent
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueWire

object IssueThread {
    /** Which phrase reads best for one GitHub timeline event, and who did it. */
    data class Summary(val phrase: Phrase, val who: String?, val what: String?)

    /**
     * CLOSED has three variants because summary splits a closed event by its stateReason.
     */
    enum class Phrase {
        ADDED_LABEL, REMOVED_LABEL, ASSIGNED, UNASSIGNED, MILESTONED, DEMILESTONED, RENAMED,
        CLOSED, CLOSED_NOT_PLANNED, CLOSED_DUPLICATE, REOPENED, REFERENCED, MENTIONED, LINKED,
        UNLINKED, MARKED_DUPLICATE, UNMARKED_DUPLICATE, SUB_ADDED, SUB_REMOVED, PARENT_ADDED,
        PARENT_REMOVED, LOCKED, UNLOCKED, PINNED, UNPINNED, TRANSFERRED,
    }

    /** Turns one event into a phrase; kinds without a humanized reading are dropped. */
    fun summary(event: CrmIssueEvent): Summary? {
        val who = event.actor
        // Kinds must match these lowercase strings exactly; any other kind returns null, so
        // entries drops that event. For "labeled", subject wins over the label name, while
        // "unlabeled" reads only the label name.
        return when (event.kind) {
            "labeled" -> Summary(Phrase.ADDED_LABEL, who, event.subject ?: event.label?.name)
            "unlabeled" -> Summary(Phrase.REMOVED_LABEL, who, event.label?.name)
            "assigned" -> Summary(Phrase.ASSIGNED, who, event.subject)
            "unassigned" -> Summary(Phrase.UNASSIGNED, who, event.subject)
            "milestoned" -> Summary(Phrase.MILESTONED, who, event.subject)
            "demilestoned" -> Summary(Phrase.DEMILESTONED, who, event.subject)
            "renamed" -> Summary(Phrase.RENAMED, who, event.subject)
            "closed" -> when (event.stateReason) {
                "not_planned" -> Summary(Phrase.CLOSED_NOT_PLANNED, who, event.subject)
                "duplicate" -> Summary(Phrase.CLOSED_DUPLICATE, who, event.subject)
                else -> Summary(Phrase.CLOSED, who, event.subject)
            }
            "reopened" -> Summary(Phrase.REOPENED, who, event.subject)
            "referenced" -> Summary(Phrase.REFERENCED, who, event.subject)
            "cross-referenced" -> Summary(Phrase.MENTIONED, who, event.subject)
            "connected" -> Summary(Phrase.LINKED, who, event.subject)
            "disconnected" -> Summary(Phrase.UNLINKED, who, event.subject)
            "marked_as_duplicate" -> Summary(Phrase.MARKED_DUPLICATE, who, event.subject)
            "unmarked_as_duplicate" -> Summary(Phrase.UNMARKED_DUPLICATE, who, event.subject)
            "sub_issue_added" -> Summary(Phrase.SUB_ADDED, who, event.subject)
            "sub_issue_removed" -> Summary(Phrase.SUB_REMOVED, who, event.subject)
            "parent_issue_added" -> Summary(Phrase.PARENT_ADDED, who, event.subject)
            "parent_issue_removed" -> Summary(Phrase.PARENT_REMOVED, who, event.subject)
            "locked" -> Summary(Phrase.LOCKED, who, event.subject)
            "unlocked" -> Summary(Phrase.UNLOCKED, who, event.subject)
            "pinned" -> Summary(Phrase.PINNED, who, event.subject)
            "unpinned" -> Summary(Phrase.UNPINNED, who, event.subject)
            "transferred" -> Summary(Phrase.TRANSFERRED, who, event.subject)
            else -> null
        }
    }

    /** Comments and the kept timeline merged into chronological order; undated ones sink. */
    fun entries(detail: CrmIssueDetailWire): List<IssueEntry> {
        // Every comment is kept, even one whose date fails to parse.
        val comments = detail.commentsList.map { entry ->
            IssueEntry.Comment(entry, TaskDates.parse(entry.createdAt))
        }
        // A null timeline counts as empty, and events whose kind summary rejects never become
        // entries.
        val events = (detail.timeline ?: emptyList()).mapNotNull { event ->
            val summary = summary(event) ?: return@mapNotNull null
            IssueEntry.Event(event, summary, TaskDates.parse(event.createdAt))
        }
        // The first key sorts dated entries (false) before undated ones (true), and the second
        // orders dated entries by time. sortedWith is stable, so ties and undated entries keep
        // their input order, with comments before events. For example, comment at 200, event at
        // 100 and an undated comment give: event, comment at 200, undated comment.
        return (comments + events).sortedWith(compareBy({ it.at == null }, { it.at ?: 0L }))
    }

    enum class State { OPEN, CLOSED, NOT_PLANNED, DUPLICATE }

    /**
     * An open state wins whatever the reason is. A state that is not open maps by its reason
     * string.
     */
    fun state(state: CrmIssueState, reason: String?): State = when {
        state == CrmIssueState.OPEN -> State.OPEN
        reason == "not_planned" -> State.NOT_PLANNED
        // A reason of null or any other string, such as "completed", falls through to CLOSED.
        reason == "duplicate" -> State.DUPLICATE
        else -> State.CLOSED
    }

    /** The list row built from a detail's own fields. */
    fun row(detail: CrmIssueDetailWire): CrmIssueWire = CrmIssueWire(
        id = detail.id,
        number = detail.number,
        owner = detail.owner,
        repo = detail.repo,
        title = detail.title,
        state = detail.state,
        url = detail.url,
        labels = detail.labels,
        labelDetails = detail.labelDetails,
        assigneeLogin = detail.assigneeLogin,
        assignees = detail.assignees,
        author = detail.author,
        createdAt = detail.createdAt,
        updatedAt = detail.updatedAt,
        closedAt = detail.closedAt,
        stateReason = detail.stateReason,
        issueType = detail.issueType,
        milestone = detail.milestone,
        milestoneDetail = detail.milestoneDetail,
        comments = detail.comments,
        reactions = detail.reactions,
        subIssues = detail.subIssues,
    )

    /**
     * An issue's owners, one or many: the assignees' logins, or the single `assigneeLogin`
     * when there are none.
     */
    fun owners(issue: CrmIssueWire): List<String> =
        issue.assignees?.map { it.login }?.takeIf { it.isNotEmpty() } ?: listOfNotNull(issue.assigneeLogin)

    /**
     * The fields a title/body edit actually replaces, or null when the trimmed title is empty.
     * A field that came back unchanged is left out rather than rewritten to the same text.
     */
    fun edits(title: String, body: String, shownTitle: String, shownBody: String): Pair<String?, String?>? {
        // The return inside ifEmpty exits edits itself, so a blank title such as "   " yields null
        // for the whole call. The trimmed title is what gets compared and sent.
        val newTitle = title.trim().ifEmpty { return null }
        // The body is compared untrimmed, so a change in whitespace alone counts as an edit.
        // Example: title " Fix " against a shown "Fix" with an unchanged body gives (null, null),
        // a pair rather than null.
        return (if (newTitle == shownTitle) null else newTitle) to (if (body == shownBody) null else body)
    }
}
