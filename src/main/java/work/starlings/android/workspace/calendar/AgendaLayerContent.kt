/*
 * Adapts a list of layer items to a lazy-list item content function. Each index draws a LayerRow
 * for its item with the shared time, the store's zone and a click callback.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class AgendaLayerContent(
    private val items: List<CalendarLayerItem>,
    private val now: Long,
    private val store: CalendarStore,
    private val onSelectLayer: (CalendarLayerItem) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    // Renders one layer row of the agenda list.
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie in 0 until items.size, or this lookup throws.
        val item = items[i]
        LayerRow(
            item = item,
            now = now,
            zone = store.zone,
            onClick = { onSelectLayer(item) },
        )
    }
}
