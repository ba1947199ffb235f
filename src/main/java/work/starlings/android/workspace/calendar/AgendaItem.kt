/*
 * Draws the agenda row for one lazy list position. It takes the group at that index, gets its
 * colors, calendar title and time zone from the store, and passes a click on to the selection
 * callback with that group.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.ZoneId
import work.starlings.android.CalGroup

/** An agenda row, as it is drawn in one position of the lazy list. */
internal class AgendaItem(
    private val items: List<CalGroup>,
    private val store: CalendarStore,
    private val now: Long,
    private val onSelect: (CalGroup) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws instead of drawing anything.
        val group = items[index]
        val zone: ZoneId = store.zone
        AgendaRow(
            group = group,
            colors = store.colors(group),
            calendarTitle = store.calendarTitle(group.event.calendarId),
            now = now,
            zone = zone,
            onClick = { onSelect(group) },
        )
    }
}
