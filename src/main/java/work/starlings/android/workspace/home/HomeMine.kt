package work.starlings.android.workspace.home

import java.time.ZoneId

import work.starlings.android.HomeLayout
import work.starlings.android.MineWhen
import work.starlings.android.WorkItemOrigin
import work.starlings.android.WorkItems
import work.starlings.android.workspace.work.MineItem
import work.starlings.android.workspace.work.MineWork
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmMyTaskWire

/**
 * Home's Mine panel: the rows [MineWork] orders, with each row's when-glance
 * computed once when the panel is planned.
 */
internal class HomeMine private constructor(
    val rows: List<MineItem>,
    private val whens: Map<String, MineWhen>,
) {
    val isEmpty: Boolean get() = rows.isEmpty()

    /**
     * Counts are taken over the workId-keyed map, so rows sharing a workId count once.
     */
    val lateCount: Int get() = whens.count { it.value.day == MineWhen.Day.LATE }

    val todayCount: Int get() = whens.count { it.value.day == MineWhen.Day.TODAY }

    /** Whether this row is late; the count only says how many, this says which. */
    fun isLate(item: MineItem): Boolean = whens[item.workId]?.day == MineWhen.Day.LATE

    /**
     * Planned rows keep the glance computed at plan time, so counts and chips agree. A row missing
     * from the map is computed against the current clock and system zone.
     */
    fun whenOf(item: MineItem): MineWhen =
        whens[item.workId] ?: WorkItems.mineWhen(item, System.currentTimeMillis(), ZoneId.systemDefault())

    companion object {
        /** The row cap from the "work" layout definition, 5 when it sets none. */
        val cap: Int get() = HomeLayout.definition("work").rows ?: 5

        fun plan(
            tasks: List<CrmMyTaskWire>,
            issues: List<CrmIssueWire>,
            now: Long,
            zone: ZoneId = ZoneId.systemDefault(),
        ): HomeMine {
            val order = MineWork.plan(tasks, issues, "", now, zone).order
            return HomeMine(
                rows = order,
                whens = order.associate {
                    // When two rows share a workId, associate keeps the later row's glance.
                    it.workId to WorkItems.mineWhen(it, now, zone)
                },
            )
        }

        fun title(item: MineItem): String = when (item) {
            is MineItem.Task -> item.task.title
            is MineItem.Issue -> item.issue.title
        }

        /** The kind chip's read: a task's subject title, or an issue's
         *  `repo#number`. */
        fun detail(item: MineItem): String = when (item) {
            is MineItem.Task -> item.task.subjectTitle.orEmpty()
            is MineItem.Issue -> "${item.issue.repo}#${item.issue.number}"
        }

        fun link(item: MineItem): String = when (item) {
            is MineItem.Task -> HomeLinks.task(item.task.id)
            is MineItem.Issue -> HomeLinks.issue(item.issue.id)
        }

        // This is decided by the item's origin, not by its MineItem subtype.
        fun isIssue(item: MineItem): Boolean = item.workOrigin == WorkItemOrigin.ISSUE
    }
}
