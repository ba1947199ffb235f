package work.starlings.android.workspace.work

import work.starlings.android.MineOriginFilter
import work.starlings.contracts.CrmRecentlyClosedItemWire

/** Filters recently closed items by origin; All returns every item. */
object RecentlyFinished {
    /**
     * Otherwise the item's kind wire value must equal the filter's wire value.
     */
    fun shown(items: List<CrmRecentlyClosedItemWire>, origin: MineOriginFilter): List<CrmRecentlyClosedItemWire> =
        items.filter { origin == MineOriginFilter.ALL || it.kind.value == origin.wire }
}
