package work.starlings.android.workspace.work

import work.starlings.contracts.CrmIssueComment
import work.starlings.contracts.CrmIssueEvent

/** One merged chronology entry: a comment or an event. */
sealed interface IssueEntry {
    /**
     * Both kinds share this timestamp so they can interleave on one key; it may be null.
     */
    val at: Long?

    data class Comment(val comment: CrmIssueComment, override val at: Long?) : IssueEntry
    data class Event(
        val event: CrmIssueEvent,
        val summary: IssueThread.Summary,
        override val at: Long?,
    ) : IssueEntry
}
