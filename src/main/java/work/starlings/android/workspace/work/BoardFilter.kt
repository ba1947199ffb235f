package work.starlings.android.workspace.work

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.ZoneId
import work.starlings.android.WorkCard
import work.starlings.android.WorkDueFilter
import work.starlings.android.WorkHolderChoice
import work.starlings.android.WorkItems
import work.starlings.android.WorkSideFilter

/**
 * The board's local filter state. The rules themselves come from the shared [WorkItems] helper,
 * so they cannot drift.
 */
class BoardFilter {
    /**
     * Filters start at their "any" values, and isNarrowed compares against these same defaults, so
     * a changed default must also change there. The holder is kept as the choice's wire string,
     * not the enum.
     */
    var holder: String by mutableStateOf(WorkHolderChoice.ANYONE.wire)
    var due: WorkDueFilter by mutableStateOf(WorkDueFilter.ANY)
    var side: WorkSideFilter by mutableStateOf(WorkSideFilter.ANY)

    /** Who "Mine" means. Starts unresolved. */
    var agentEmail: String? by mutableStateOf(null)

    /** The last error, or null when there is none. */
    var error: String? by mutableStateOf(null)

    /** True when any filter is off its default. */
    val isNarrowed: Boolean
        get() = holder != WorkHolderChoice.ANYONE.wire || due != WorkDueFilter.ANY || side != WorkSideFilter.ANY

    /**
     * Whether [card] passes the holder, due and side filters.
     */
    fun passes(card: WorkCard, now: Long, zone: ZoneId): Boolean =
        WorkItems.passesHolderFilter(card, holder, agentEmail) && WorkItems.passesTaskFilter(card, due, side, now, zone)
}
