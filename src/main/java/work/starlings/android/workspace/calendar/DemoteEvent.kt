package work.starlings.android.workspace.calendar

import androidx.compose.runtime.MutableState
import work.starlings.android.CalEvent

// Demote/restore one event, reverting the local state on failure.
internal suspend fun demoteEvent(
    store: CalendarStore,
    event: CalEvent,
    next: Boolean,
    demoted: MutableState<Boolean>
): Boolean {
    val ok = store.setDemoted(event, next)
    // Failure sets demoted to the opposite of next, not to a saved prior value.
    if (!ok) demoted.value = !next
    return ok
}
