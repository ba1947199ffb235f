/*
 * Applies new start and end times to one event by one of two routes, chosen by the event's source.
 */
package work.starlings.android.workspace.calendar

import work.starlings.android.CalEvent
import work.starlings.android.CalSource
import work.starlings.android.api.CalendarRoutes
import work.starlings.contracts.CalendarEventPatchRequest

/** Gives an event new start and end times: device events are rewritten
 * on the device, all others are patched on the server, keeping their
 * title, notes, location and video link. */
internal class CalendarStoreReschedule(
    private val event: CalEvent,
    private val store: CalendarStore,
    private val start: Long,
    private val end: Long,
) {
    suspend operator fun invoke() {
        if (event.source == CalSource.DEVICE) {
            // The device row is rebuilt from the event's own fields, so only the start and end
            // differ from what it already held.
            val values = store.deviceValues(
                event.title,
                start,
                end,
                event.allDay,
                event.location,
                event.joinUrl,
                event.notes,
            )
            store.device.update(event, values, false, store.zone)
            // Device events return here and never reach the server patch below.
            return
        }
        // Every non-device source goes through the server patch. The times are formatted by
        // store.iso and sent along with the store's zone id.
        val client = store.account.client
        // An empty video link or room slug is sent as null rather than as an empty string.
        client.call(
            CalendarRoutes.patchEvent(
                CalendarEventPatchRequest(
                    calendarId = event.googleCalendarId,
                    eventId = event.rawEventId,
                    summary = event.title,
                    start = store.iso(start),
                    end = store.iso(end),
                    description = event.notes,
                    location = event.location,
                    timeZone = store.zone.id,
                    conferenceLink = event.joinUrl.takeIf { it.isNotEmpty() },
                    room = event.roomSlug.takeIf { it.isNotEmpty() },
                ),
            ),
        )
    }

}
