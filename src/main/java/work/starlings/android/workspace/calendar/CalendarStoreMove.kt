package work.starlings.android.workspace.calendar

import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent
import work.starlings.android.CalSource
import work.starlings.android.api.CalendarExtraRoutes
import work.starlings.contracts.CalendarEventMoveRequest

/** Moves an event to another calendar. Between Google calendars of the
 * same group the server moves it; between device calendars the device
 * does; any other move copies the event into the destination and then
 * removes it from the source. The destination has to be writable and
 * accept moves, and the event has to allow moving. */
internal class CalendarStoreMove(
    private val target: CalCalendar,
    private val event: CalEvent,
    private val store: CalendarStore,
) {
    suspend operator fun invoke() {
        if (
            !target.writable ||
            !target.canBeMoveTarget ||
            !event.canMoveBetweenCalendars
        ) {
            // Every failed check reports as read-only, including events that are not allowed to
            // move.
            throw DeviceCalendars.WriteError("That calendar is read-only")
        }
        val sourceCalendar = store.calendar(event.calendarId)
        // If the source calendar isn't found, this path is taken only when the target's groupTitle
        // is also null; otherwise the event is copied and removed.
        if (
            event.source == CalSource.GOOGLE &&
            target.source == CalSource.GOOGLE &&
            sourceCalendar?.groupTitle == target.groupTitle
        ) {
            val client = store.account.client
            client.call(
                CalendarExtraRoutes.moveEvent(
                    CalendarEventMoveRequest(
                        event.googleCalendarId,
                        event.rawEventId,
                        target.rawId,
                    ),
                ),
            )
        } else if (
            event.source == CalSource.DEVICE &&
            target.source == CalSource.DEVICE
        ) {
            store.device.move(event, target.rawId)
        } else {
            // Copy runs first, so if it throws, the remove is never reached and the original event
            // stays.
            store.copy(event, target, true)
            store.remove(event, false)
        }
    }

}
