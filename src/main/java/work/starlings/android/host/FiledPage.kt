package work.starlings.android.host

import work.starlings.android.workspace.work.SubjectRef
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmTaskWire

/** A filed destination: exactly one resolved target per tap. */
internal sealed interface FiledPage {
    /** An issue, with the project it belongs to when known. */
    data class Issue(
        val issue: CrmIssueWire,
        val projectId: String?,
    ) : FiledPage

    /** A subject's page. */
    data class Subject(val ref: SubjectRef) : FiledPage

    /** The task's own page, with its subject when known. */
    data class Task(
        val task: CrmTaskWire,
        val subject: SubjectRef?,
    ) : FiledPage
}
