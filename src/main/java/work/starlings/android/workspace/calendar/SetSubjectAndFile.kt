package work.starlings.android.workspace.calendar

import androidx.compose.runtime.MutableState
import work.starlings.android.CalEvent
import work.starlings.contracts.CalendarEventSubject

// File one event to a subject; restore the previous event (returning false)
// if filing fails.
internal suspend fun setSubjectAndFile(
    store: CalendarStore,
    event: CalEvent,
    subject: CalendarEventSubject,
    previous: CalEvent,
    filed: MutableState<CalEvent>
): Boolean {
    val ok = store.setSubject(event, subject)
    // filed is never set to the new event here; a failure only rolls it back to previous.
    if (!ok) filed.value = previous
    return ok
}
