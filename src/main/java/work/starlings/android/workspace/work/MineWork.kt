package work.starlings.android.workspace.work

import java.time.ZoneId
import work.starlings.android.WorkItems
import work.starlings.android.WorkPlan
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmMyTaskWire

/** The merged Mine list. Tasks and issues are planned together, tasks ahead of issues,
 * and filtered by the trimmed query when it is not empty. */
internal object MineWork {

    fun plan(
        tasks: List<CrmMyTaskWire>,
        issues: List<CrmIssueWire>,
        query: String,
        now: Long,
        zone: ZoneId,
    ): WorkPlan<MineItem> {
        // Tasks are listed before issues, and both are planned in one pass.
        val all = tasks.map { MineItem.of(it, zone) } + issues.map { MineItem.of(it, zone) }
        val plan = WorkItems.plan(all, now, zone)
        val needle = query.trim()
        // Filtering runs after planning, so the plan covers every item; a blank query such as "  "
        // leaves it unfiltered.
        return if (needle.isEmpty()) plan else plan.filtered { it.matches(needle) }
    }
}
