/*
 * Wraps CRM tasks and issues as one sealed kind of work card so both can sit in one list. Each
 * case maps its wire record onto the card properties and derives the done, filed and reference
 * values from that record. The companion builders parse the record's date strings in a given zone
 * before wrapping. matches picks a primary text and searchable extras for each case and passes
 * them to Search.matches.
 */
package work.starlings.android.workspace.work

import java.time.ZoneId
import work.starlings.android.Search
import work.starlings.android.WorkCard
import work.starlings.android.WorkItemOrigin
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmMyTaskWire

sealed interface MineItem : WorkCard {

    /** The first field is matched as the primary text, the rest are searched joined by spaces. */
    fun matches(query: String): Boolean {
        val primary: String
        val secondary: List<String>
        when (this) {
            is Task -> {
                // listOfNotNull drops missing fields. The issue number is added both bare and with
                // a leading #, so a query of 42 or #42 matches either way.
                val fields = listOfNotNull(
                    task.title,
                    task.subjectTitle,
                    task.githubOwner,
                    task.githubRepo,
                    task.githubIssueNumber?.toString(),
                    task.githubIssueNumber?.let { "#$it" },
                )
                primary = fields.first()
                secondary = fields.drop(1)
            }

            is Issue -> {
                // shortReference supplies the #number form, and both the single assignee login and
                // the author's login are searchable.
                val fields = listOfNotNull(
                    issue.title, issue.owner, issue.repo, issue.id, shortReference,
                    issue.assigneeLogin, issue.author?.login,
                )
                primary = fields.first()
                secondary = fields.drop(1)
            }
        }
        return Search.matches(query, primary, secondary.joinToString(" "))
    }

    data class Task(
        val task: CrmMyTaskWire,
        override val workDueDate: Long?,
        override val workUpdatedAt: Long?,
    ) : MineItem {
        val keys: TaskKeys get() = TaskKeys.of(task)
        val status: TaskStatus get() = TaskStatus.of(task.status)

        override val workId: String get() = task.id
        override val workOrigin: WorkItemOrigin get() = WorkItemOrigin.TASK
        /**
         * Done follows the finished flag of the parsed status rather than the raw wire string.
         */
        override val workIsDone: Boolean get() = status.isFinished
        override val workIsFiled: Boolean get() = keys.isFiled
        override val workGithubRef: String?
            get() = githubRef(task.githubOwner, task.githubRepo, task.githubIssueNumber)
        override val workTaskStatus: String? get() = status.wire
        override val workResponsibleParty: String? get() = task.responsibleParty
    }

    data class Issue(
        val issue: CrmIssueWire,
        override val workUpdatedAt: Long?,
    ) : MineItem {
        override val workId: String get() = issue.id
        override val workOrigin: WorkItemOrigin get() = WorkItemOrigin.ISSUE
        /**
         * Any state other than OPEN counts as done, whatever its state reason.
         */
        override val workIsDone: Boolean get() = issue.state != CrmIssueState.OPEN
        override val workIsFiled: Boolean get() = true
        override val workIssueState: String? get() = issue.state.value
        override val workIssueStateReason: String? get() = issue.stateReason
        override val workLabels: List<String> get() = issue.labels
        override val workAssignees: List<String>
            get() = issue.assignees?.map { it.login } ?: listOfNotNull(issue.assigneeLogin)
        /**
         * Issues report no due date and no GitHub reference, but tasks build one from owner, repo
         * and number.
         */
        override val workDueDate: Long? get() = null
        override val workGithubRef: String? get() = null

        val shortReference: String get() = "#${issue.number}"
    }

    companion object {
        /**
         * Both dates are parsed in the supplied zone. Issues get only an updated time.
         */
        fun of(task: CrmMyTaskWire, zone: ZoneId): Task = Task(
            task = task,
            workDueDate = TaskDates.parse(task.dueDate, zone),
            workUpdatedAt = TaskDates.parse(task.updatedAt, zone),
        )

        fun of(issue: CrmIssueWire, zone: ZoneId): Issue = Issue(
            issue = issue,
            workUpdatedAt = TaskDates.parse(issue.updatedAt, zone),
        )
    }
}
