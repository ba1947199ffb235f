/*
 * Sheets the calendar screen can show; one nullable state holds at most one at a time, and each
 * data variant carries what its sheet needs.
 */
package work.starlings.android.workspace

import work.starlings.android.CalEvent
import work.starlings.android.CalGroup
import work.starlings.android.workspace.calendar.CalendarLayerItem

sealed interface CalendarSheet {
    data class Detail(val group: CalGroup) : CalendarSheet
    data class Layer(val item: CalendarLayerItem) : CalendarSheet
    data object Schedule : CalendarSheet
    data object QuickAdd : CalendarSheet
    /**
     * Create holds the start and end of the new event.
     */
    data class Create(val start: Long, val end: Long) : CalendarSheet
    data class Edit(val event: CalEvent) : CalendarSheet
    data object Sources : CalendarSheet
}
