package work.starlings.android.workspace

import androidx.compose.runtime.MutableState

import work.starlings.android.workspace.calendar.CalendarRoute
import work.starlings.android.workspace.calendar.CalendarStore

// Opens the detail sheet for the group the route reveals, if any.
suspend fun revealCalendarSheet(store: CalendarStore, route: CalendarRoute, sheet: MutableState<CalendarSheet?>) {
    // A null reveal leaves the sheet as it was, so an open sheet stays open.
    store.reveal(route)?.let { sheet.value = CalendarSheet.Detail(it) }
}
