package work.starlings.android.workspace.calendar

import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent

// Leaf op wrappers — each delegates to the store.
internal suspend fun moveEvent(store: CalendarStore, event: CalEvent, calendar: CalCalendar): Boolean = store.move(event, calendar)
