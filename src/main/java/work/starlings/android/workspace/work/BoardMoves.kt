/*
 * Lists the stages a card may move to and turns a stage write into the update request for a task
 * or an issue.
 */
package work.starlings.android.workspace.work

import work.starlings.android.WorkStage
import work.starlings.android.WorkStageWrite
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueUpdate
import work.starlings.contracts.CrmIssueUpdateStateReason
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmTaskStatusValue
import work.starlings.contracts.CrmTaskUpdate

/**
 * The stages a card can move to, and the writes that move it.
 */
object BoardMoves {

    /**
     * Every stage except the current one, in enum order, so the result always has one entry fewer
     * than WorkStage.entries.
     */
    fun targets(from: WorkStage): List<WorkStage> = WorkStage.entries.filter { it != from }

    fun taskUpdate(write: WorkStageWrite.Task): CrmTaskUpdate = CrmTaskUpdate(
        status = CrmTaskStatusValue(write.status),
    )

    /**
     * The issue is addressed by its owner, repo and number. The state reason is wrapped only when
     * present, so a null reason stays null.
     */
    fun issueUpdate(
        issue: CrmIssueWire,
        projectId: String?,
        write: WorkStageWrite.Issue,
    ): CrmIssueUpdate = CrmIssueUpdate(
        owner = issue.owner,
        repo = issue.repo,
        number = issue.number,
        projectId = projectId,
        state = CrmIssueState(write.state),
        stateReason = write.stateReason?.let(::CrmIssueUpdateStateReason),
        labels = write.labels,
    )

}
