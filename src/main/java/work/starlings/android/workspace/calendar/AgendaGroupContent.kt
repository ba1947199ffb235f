/*
 * Adapts a list of event groups to a lazy-list item content function. For each index it looks up
 * the group, asks the store for its colors and calendar title, and draws an AgendaRow with the
 * shared time and the store's zone.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import work.starlings.android.CalGroup

private class AgendaGroupContent(
    private val items: List<CalGroup>,
    private val store: CalendarStore,
    private val now: Long,
    private val onSelect: (CalGroup) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    // Renders one event group row of the agenda list.
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie in 0 until items.size, or this lookup throws.
        val group = items[i]
        // The click lambda captures this group, so each row passes its own group to onSelect.
        AgendaRow(
            group = group,
            colors = store.colors(
                group,
            ),
            calendarTitle = store.calendarTitle(group.event.calendarId),
            now = now,
            zone = store.zone,
            onClick = { onSelect(group) },
        )
    }
}
