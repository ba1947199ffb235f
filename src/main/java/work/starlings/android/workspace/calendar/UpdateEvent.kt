package work.starlings.android.workspace.calendar

import work.starlings.android.CalEvent
import work.starlings.android.CalSource
import work.starlings.android.api.CalendarRoutes
import work.starlings.contracts.CalendarEventPatchRequest
import work.starlings.contracts.Patch

/**
 * Save the edit form over the event it was opened from, to the whole series when
 * `wholeSeries` is set. Device events are written to the device calendar; the rest are
 * patched through the API. Travel time is only sent when it changed.
 */
suspend fun CalendarStore.updateEvent(draft: CalendarDraft, event: CalEvent, wholeSeries: Boolean) {
    // A missing travel time counts as 0, so a draft of 0 against null sends nothing.
    val travel = if (draft.travelTimeMinutes != (event.travelTimeMinutes ?: 0)) {
        draft.travelTimeMinutes.toLong()
    } else {
        null
    }
    // Minted once and used by both the device and the API path.
    val minted = mintedLink(draft)
    if (event.source == CalSource.DEVICE) {
        device.update(
            event,
            deviceValues(
                draft.title,
                draft.start,
                draft.end,
                draft.allDay,
                draft.location,
                minted,
                draft.notes,
            ),
            wholeSeries,
            zone,
        )
        // Device events never reach the API patch below.
        return
    }
    // The target id follows wholeSeries; attendees are sent only when the form marked them
    // changed.
    val patch = CalendarEventPatchRequest(
        calendarId = event.googleCalendarId,
        eventId = event.googleTarget(wholeSeries),
        summary = draft.title,
        start = iso(draft.start),
        end = iso(draft.end),
        attendees = if (draft.attendeesChanged) draft.attendees else null,
        description = draft.notes,
        location = draft.location,
        timeZone = zone.id,
        conferenceLink = minted,
        room = draft.roomSlug,
        travelTime = Patch.ifSome(travel),
    )
    account.client.call(CalendarRoutes.patchEvent(patch))
}
