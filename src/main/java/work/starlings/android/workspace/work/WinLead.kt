package work.starlings.android.workspace.work

import android.content.res.Resources
import work.starlings.android.R
import work.starlings.contracts.CrmLeadWinResponse
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.KindNames

/**
 * Helpers for winning a lead: which of its tasks may be moved, which ids to send, and what to
 * tell the person afterwards.
 */
object WinLead {

    /**
     * Task statuses that may be offered for moving.
     */
    val movable: Set<TaskStatus> = setOf(
        TaskStatus.PENDING,
        TaskStatus.IN_PROGRESS,
        TaskStatus.REVIEW,
        TaskStatus.BLOCKED,
    )

    /**
     * The tasks whose status is in [movable].
     */
    fun movable(tasks: List<CrmTaskWire>): List<CrmTaskWire> =
        tasks.filter { TaskStatus.of(it.status) in movable }

    /**
     * The ids of [tasks] that are also in [moving], in task order.
     */
    fun taskIds(tasks: List<CrmTaskWire>, moving: Set<String>): List<String> =
        tasks.map { it.id }.filter { it in moving }

    /**
     * What to tell the person after the lead was won, or null when there is nothing to add.
     */
    fun notice(r: Resources, names: KindNames, won: CrmLeadWinResponse): String? = when {
        // A still-open lead takes precedence, so the unmoved-task count is not reported in that
        // case.
        !won.leadClosed -> r.getString(
            R.string.work_project_started_lead_open,
            names.project.singular,
            SubjectKindNames.mid(names.lead.singular),
        )
        // The count is passed twice: once to pick the plural form and once as the number shown in
        // the text.
        won.unmovedTaskIds.isNotEmpty() -> r.getQuantityString(
            R.plurals.work_n_tasks_stayed_on_lead,
            won.unmovedTaskIds.size,
            won.unmovedTaskIds.size,
            SubjectKindNames.mid(names.lead.singular),
        )
        else -> null
    }
}
