package work.starlings.android.widgets

import java.time.ZoneId

import work.starlings.android.WorkItems
import work.starlings.android.workspace.home.HomeLinks
import work.starlings.android.workspace.work.MineItem
import work.starlings.android.workspace.work.MineWork
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmMyTaskWire

object WidgetWork {

    // The rows the widget can tap: the late and due-today tasks, late first.
    // Empty once the focus has moved on to what comes next. [zone] is
    // injectable so the day rule is testable on a pinned instant across zones.
    fun rows(tasks: List<CrmMyTaskWire>, issues: List<CrmIssueWire>, now: Long, zone: ZoneId = ZoneId.systemDefault()): List<WidgetWorkRow> {
        val focus = WorkItems.focus(MineWork.plan(tasks, issues, "", now, zone), now, zone)
        if (focus.next) return emptyList()
        // Late rows lead focus.rows, so a task is overdue only if it sits within the first
        // lateCount rows.
        val lateIds = focus.rows.take(focus.lateCount).map { it.workId }.toSet()
        // Issues are dropped after the slice, so fewer rows than lateCount + todayCount can come
        // back.
        return focus.rows.take(focus.lateCount + focus.todayCount)
            .filterIsInstance<MineItem.Task>()
            .map { task ->
                val t = task.task
                WidgetWorkRow(t.id, t.title, t.subjectTitle, overdue = t.id in lateIds, path = door(t))
            }
    }

    // The row's door: the task pane of the task's subject (project, lead or
    // organization, in that order) where one is recorded, the task by id
    // where it is not.
    fun door(t: CrmMyTaskWire): String {
        // The first id set wins: a task with both a project and a lead opens the project.
        val subject = t.projectId?.let { "project" to it }
            ?: t.leadId?.let { "lead" to it }
            ?: t.organizationId?.let { "organization" to it }
        // The task link is used only when all three ids are null.
        return subject?.let { (kind, id) ->
            HomeLinks.subject(kind, id, listOf("pane" to "tasks"))
        } ?: HomeLinks.task(t.id)
    }

    // The footer counts over the widget's rows: overdue among the shown, the
    // rest of them due today. Sums to the row count by construction.
    fun counts(rows: List<WidgetWorkRow>): Pair<Int, Int> {
        val overdue = rows.count { it.overdue }
        return overdue to (rows.size - overdue)
    }
}
