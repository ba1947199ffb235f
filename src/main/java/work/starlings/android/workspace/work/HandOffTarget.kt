package work.starlings.android.workspace.work

import work.starlings.contracts.CrmSubjectKind

/**
 * The card shape the hand-off dialog needs from the item being handed off: a title, the issue number
 * when there is one, and which write endpoint to post to.
 *
 * [subjectKind]/[subjectId] name the subject the item lives in, and are null when it has none.
 */
data class HandOffTarget private constructor(
    val title: String,
    // null unless the task is an issue.
    val issueNumber: Long?,
    val refKind: String,
    val refId: String,
    val subjectKind: CrmSubjectKind? = null,
    val subjectId: String? = null,
) {
    /** Whether the hand-off posts into the item's subject. */
    val inChannel: Boolean get() = subjectKind != null && subjectId != null

    /**
     * The constructor is private, so these factories alone set refKind; a "task" never carries an
     * issue number.
     */
    companion object {
        /** A task, placed in its subject when it has one. */
        fun task(id: String, title: String, subject: SubjectRef?): HandOffTarget =
            HandOffTarget(title, null, "task", id, subject?.kind, subject?.id)

        /**
         * With no projectId both subject fields stay null and inChannel is false.
         */
        fun issue(id: String, number: Long, title: String, projectId: String?): HandOffTarget =
            HandOffTarget(
                title,
                number,
                "issue",
                id,
                subjectKind = projectId?.let { CrmSubjectKind.PROJECT },
                subjectId = projectId,
            )
    }
}
