package work.starlings.android.workspace.calendar

import androidx.compose.runtime.MutableState
import work.starlings.android.CalEvent
import work.starlings.android.Rsvp

// Send the RSVP reply for one event, restoring the previous reply on failure,
// then clear the working flag.
internal suspend fun respondToRsvp(
    store: CalendarStore,
    event: CalEvent,
    next: Rsvp,
    previous: Rsvp,
    reply: MutableState<Rsvp>,
    working: MutableState<Boolean>
) {
    // Only a failed send touches reply; on success it keeps whatever value the caller set. working
    // clears either way.
    val ok = store.respond(event, next)
    if (!ok) reply.value = previous
    working.value = false
}
