package work.starlings.android.workspace.calendar

import android.content.SharedPreferences
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import work.starlings.android.CalCalendar
import work.starlings.android.CalEvent
import work.starlings.android.CalSource
import work.starlings.android.OwnerAccount
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.contracts.CalendarEventCreateRequest
import work.starlings.contracts.CalendarEventDeleteRequest
import work.starlings.contracts.Patch

// The calendar write operations of CalendarStore (create, update, reschedule, delete,
// move, duplicate and copy) with their shared helpers.
// Members used here that are declared elsewhere in the class:
//   val zone: ZoneId
//   val calendars: List<CalCalendar>
//   var events: List<CalEvent>   (private set)
//   fun setErrorMessage(s: String)
//   private fun setWriteChoice(s: String)
//   fun reload(force: Boolean)
//   suspend fun mintedLink(draft: CalendarDraft): String
class CalendarStore(
    internal val account: OwnerAccount,
    private val defaults: SharedPreferences,
    private val device: DeviceCalendars,
) {

    /**
     * Cleared after every successful write in perform.
     */
    private val held = HashMap<String, List<CalEvent>>()

    /** Create an event from the shared draft. */
    suspend fun create(draft: CalendarDraft): Boolean {
        // An unknown calendar id returns false without writing and without setting an error
        // message.
        val target = calendars.firstOrNull { it.id == draft.calendarId } ?: return false
        // The chosen calendar is stored as the default write target before the write, so it stays
        // stored even if the write fails.
        if (target.canBeWriteTarget) {
            defaults.edit().putString("meet.calendar.writeCalendarID", target.id).apply()
            setWriteChoice(target.id)
        }
        return perform {
            val link = mintedLink(draft)
            if (target.source == CalSource.DEVICE) {
                device.create(target.rawId, deviceValues(draft.title, draft.start, draft.end,
                    draft.allDay, draft.location, link, draft.notes.ifEmpty { null }), zone)
            } else {
                account.client.call(CalendarRoutes.createEvent(CalendarEventCreateRequest(
                    title = draft.title, startsAt = iso(draft.start), endsAt = iso(draft.end),
                    callURL = link, roomSlug = draft.roomSlug,
                    calendarID = target.rawId, attendeeEmails = draft.attendees,
                    notes = draft.notes.ifEmpty { null }, location = draft.location.ifEmpty { null },
                    timeZoneIdentifier = zone.id,
                    travelTimeMinutes = Patch.ifSome(
                        draft.travelTimeMinutes.takeIf { it > 0 }?.toLong()))))
            }
        }
    }

    /**
     * Save edits. [wholeSeries] applies them to the whole recurring series;
     * otherwise only this one occurrence changes.
     */
    suspend fun update(event: CalEvent, draft: CalendarDraft, wholeSeries: Boolean): Boolean =
        perform(updateAction(draft, event, this, wholeSeries))

    /**
     * Reschedule an event. Moves the local card first and restores the
     * previous list if the write fails.
     */
    suspend fun reschedule(event: CalEvent, start: Long, end: Long): Boolean {
        // Snapshot of the list as it was, put back if the write fails. On success, perform's
        // reload replaces the list anyway.
        val remembered = events
        val moved = events.map { if (it.id == event.id) it.copy(start = start, end = end) else it }
        // Re-sorting by start places the moved card in order right away, before the write
        // finishes.
        events = moved.sortedBy { it.start }
        val moved2 = perform(rescheduleOk(event, this, start, end))
        if (!moved2) events = remembered
        return moved2
    }

    /** Delete an event. [wholeSeries] removes every occurrence of a recurring event. */
    suspend fun delete(event: CalEvent, wholeSeries: Boolean): Boolean = perform { remove(event, wholeSeries) }

    /**
     * Errors are not caught here; perform turns them into the error message.
     */
    private suspend fun remove(event: CalEvent, wholeSeries: Boolean) {
        when (event.source) {
            CalSource.DEVICE ->device.delete(event, wholeSeries, zone)
            else -> account.client.call(CalendarRoutes.deleteEvent(CalendarEventDeleteRequest(
                calendarID = event.googleCalendarId,
                googleEventID = event.googleTarget(wholeSeries))))
        }
    }

    /** Move an event to another calendar. */
    suspend fun move(event: CalEvent, to: CalCalendar): Boolean = perform(moveAction(to, event, this))

    /** Copy an event to another calendar, without its attendees. */
    suspend fun duplicate(event: CalEvent, to: CalCalendar): Boolean = perform { copy(event, to, false) }

    /** Copy [event] onto [to]; attendees come along only when [carryingAttendees] is set. */
    private suspend fun copy(event: CalEvent, to: CalCalendar, carryingAttendees: Boolean) {
        if (to.source == CalSource.DEVICE) {
            // On a device calendar the join URL takes the location slot when the location is
            // empty.
            device.create(to.rawId, DeviceCalendarWrites.Values(
                title = event.title, startMillis = event.start, endMillis = event.end,
                allDay = event.allDay,
                location = event.location.ifEmpty { event.joinUrl },
                notes = event.notes.takeIf { it.isNotEmpty() }), zone)
            // Stops here so a device copy is never also created on the server.
            return
        }
        account.client.call(CalendarRoutes.createEvent(CalendarEventCreateRequest(
            title = event.title, startsAt = iso(event.start), endsAt = iso(event.end),
            callURL = event.joinUrl.ifEmpty { null },
            roomSlug = event.roomSlug.ifEmpty { null },
            calendarID = to.rawId,
            attendeeEmails = if (carryingAttendees) event.attendeeEmails else emptyList(),
            notes = event.notes.ifEmpty { null }, location = event.location.ifEmpty { null },
            timeZoneIdentifier = zone.id,
            travelTimeMinutes = Patch.ifSome(event.travelTimeMinutes?.toLong()))))
    }

    /**
     * The value map for an Android calendar write; the stored location
     * combines the event's location with the meeting link.
     */
    private fun deviceValues(
        title: String, startMillis: Long, endMillis: Long, allDay: Boolean,
        location: String, link: String, notes: String?,
    ): DeviceCalendarWrites.Values = DeviceCalendarWrites.Values(
        title = title, startMillis = startMillis, endMillis = endMillis, allDay = allDay,
        location = DeviceCalendarWrites.storedLocation(location, link),
        notes = notes)

    // -- Internals --

    /** Run [action]; on success drop held edits and reload, on failure surface the error in plain words. */
    private suspend fun perform(action: suspend () -> Unit): Boolean {
        // CancellationException is rethrown so a cancelled coroutine stays cancelled instead of
        // showing an error and returning false. Other exception types are not caught here and
        // reach the caller.
        try {
            action()
        } catch (e: CancellationException) { throw e
        } catch (e: StarlingsApiError) { setErrorMessage(e.sentence); return false
        } catch (e: DeviceCalendars.WriteError) { setErrorMessage(e.operation); return false
        }
        // Held edits are cleared and a forced reload runs only after a successful write; a failed
        // write keeps both untouched.
        held.clear(); reload(force = true); return true
    }

    /** ISO-8601 for the wire. */
    private fun iso(ms: Long): String =
        ISO.format(java.time.Instant.ofEpochMilli(ms))

    companion object {
        // Writes instants as UTC with a trailing Z, e.g. 1_700_000_000_000 ms gives
        // "2023-11-14T22:13:20Z".
        private val ISO: DateTimeFormatter =
            DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC)
    }
}
