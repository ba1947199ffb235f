/*
 * Wraps raw task and issue records as WorkCards so the shared WorkItems board logic can place them
 * in stages. Task derives its done, filed and status fields from the record through TaskStatus and
 * TaskKeys, and its dates arrive already parsed. Issue derives done from its state and reports no
 * due date or GitHub reference. The companion's board function parses every date in one zone, puts
 * tasks before issues and hands them, with now and the parsed cutoff, to WorkItems.board.
 */
package work.starlings.android.workspace.work

import java.time.ZoneId
import work.starlings.android.WorkBoard
import work.starlings.android.WorkCard
import work.starlings.android.WorkItemOrigin
import work.starlings.android.WorkItems
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmTaskWire

/**
 * One board row before it is placed - a task or an issue, with its dates already parsed.
 */
sealed interface BoardItem : WorkCard {
    data class Task(
        val task: CrmTaskWire,
        override val workDueDate: Long?,
        override val workUpdatedAt: Long?,
    ) : BoardItem {
        val status: TaskStatus get() = TaskStatus.of(task.status)
        override val workId: String get() = task.id
        override val workOrigin: WorkItemOrigin get() = WorkItemOrigin.TASK
        /**
         * Done comes from the status being finished, which is separate from whether the task is
         * filed.
         */
        override val workIsDone: Boolean get() = status.isFinished
        override val workIsFiled: Boolean get() = TaskKeys.of(task).isFiled
        override val workGithubRef: String?
            get() = githubRef(task.githubOwner, task.githubRepo, task.githubIssueNumber)
        override val workTaskStatus: String? get() = status.wire
        override val workAssignee: String? get() = task.assigneeId
        override val workResponsibleParty: String? get() = task.responsibleParty
    }

    data class Issue(
        val issue: CrmIssueWire,
        override val workUpdatedAt: Long?,
    ) : BoardItem {
        override val workId: String get() = issue.id
        override val workOrigin: WorkItemOrigin get() = WorkItemOrigin.ISSUE
        /**
         * Any state other than OPEN counts as done, so an issue closed for any reason is finished.
         */
        override val workIsDone: Boolean get() = issue.state != CrmIssueState.OPEN
        override val workIssueState: String? get() = issue.state.value
        override val workIssueStateReason: String? get() = issue.stateReason
        override val workLabels: List<String> get() = issue.labels
        /**
         * The assignees list is used whenever it is non-null, even if empty. Only a null list
         * falls back to the single assigneeLogin, giving an empty list if that is null too.
         */
        override val workAssignees: List<String> get() = issue.assignees?.map { it.login } ?: listOfNotNull(issue.assigneeLogin)
        override val workDueDate: Long? get() = null
        override val workGithubRef: String? get() = null
        /**
         * Issues always report as filed.
         */
        override val workIsFiled: Boolean get() = true
    }

    companion object {
        /**
         * Builds the board from [tasks] and [issues], parsing their dates and [finishedSince] in [zone].
         */
        fun board(
            tasks: List<CrmTaskWire>,
            issues: List<CrmIssueWire>,
            finishedSince: String?,
            now: Long,
            zone: ZoneId,
        ): WorkBoard<BoardItem> = WorkItems.board<BoardItem>(
            tasks.map { Task(it, TaskDates.parse(it.dueDate, zone), TaskDates.parse(it.updatedAt, zone)) } +
                issues.map { Issue(it, TaskDates.parse(it.updatedAt, zone)) },
            now,
            zone,
            TaskDates.parse(finishedSince, zone),
        )
    }
}
