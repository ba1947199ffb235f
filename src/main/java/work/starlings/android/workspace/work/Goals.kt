package work.starlings.android.workspace.work

import java.time.LocalDate
import work.starlings.android.WorkItems
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.GoalStatus

/**
 * The display order for a goal list. Open work first and the goals that are LATE above the on-track
 * ones; then the settled outcomes; dropped last. Open goals then break ties on the near side of the
 * target date, goals without one trailing their dated peers, and finally on the title. Settled goals
 * are ordered most recently updated first.
 *
 * A goal is late when its calendar date has passed the given "today".
 */
object Goals {
    fun isLive(goal: work.starlings.contracts.CrmGoal): Boolean = goal.status == GoalStatus.OPEN

    fun isLate(goal: work.starlings.contracts.CrmGoal, today: LocalDate): Boolean {
        if (!isLive(goal)) return false
        // A goal with no target date, or one civilDay cannot read, is never late.
        val due = civilDay(goal.targetDate) ?: return false
        return due < today
    }

    fun sorted(goals: List<work.starlings.contracts.CrmGoal>, today: LocalDate): List<work.starlings.contracts.CrmGoal> =
        goals.sortedWith(
            Comparator { x, y ->
                val rx = rank(x.status)
                val ry = rank(y.status)
                if (rx != ry) return@Comparator rx.compareTo(ry)
                // Settled goals of equal rank use updatedAt, or createdAt when unset; y is
                // compared against x so the newest comes first.
                if (x.status != GoalStatus.OPEN) return@Comparator (y.updatedAt ?: y.createdAt).compareTo(x.updatedAt ?: x.createdAt)
                val xLate = isLate(x, today)
                val yLate = isLate(y, today)
                // Among open goals, late ones come before on-time ones whatever their dates.
                if (xLate != yLate) return@Comparator if (xLate) -1 else 1
                val xDay = civilDay(x.targetDate)
                val yDay = civilDay(y.targetDate)
                // The earlier target day comes first; equal days fall through to the title.
                if (xDay != null && yDay != null && xDay != yDay) return@Comparator xDay.compareTo(yDay)
                if (xDay != null && yDay == null) return@Comparator -1
                if (xDay == null && yDay != null) return@Comparator 1
                String.CASE_INSENSITIVE_ORDER.compare(x.title, y.title)
            },
        )

    /**
     * The picker's option list: the live goals plus, when a task is ALREADY bound to one that has since
     * been met or dropped, that goal — so the current value stays visible.
     */
    fun offered(
        goals: List<work.starlings.contracts.CrmGoal>,
        current: String?,
        today: LocalDate,
    ): List<work.starlings.contracts.CrmGoal> {
        // The current goal is kept even when met or dropped; a null or unmatched id adds nothing.
        val pick = goals.filter { isLive(it) || it.id == current }
        return sorted(pick, today)
    }

    /**
     * Any status other than these three sorts after DROPPED.
     */
    private fun rank(status: GoalStatus): Int =
        when (status) {
            GoalStatus.OPEN -> 0
            GoalStatus.MET -> 1
            GoalStatus.DROPPED -> 2
            else -> 3
        }

    private fun civilDay(wire: String?): LocalDate? = WorkItems.civilDay(wire)
}
