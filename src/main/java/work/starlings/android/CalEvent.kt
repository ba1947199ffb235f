package work.starlings.android

import java.time.ZoneId
import work.starlings.contracts.CalendarAttendeeWire
import work.starlings.contracts.CalendarEventSubject
import work.starlings.contracts.CalendarEventWire
import work.starlings.contracts.CalendarMeetingPlatform
import work.starlings.contracts.CalendarSemanticRole
import work.starlings.contracts.SubscriptionEventSummary

/**
 * A calendar event from Google, a subscription or the device. Where the
 * wire provides them, [role] and [subject] are carried through as given
 * (see [CalendarEventWire]).
 */
data class CalEvent(
    val id: String,
    val calendarId: String,
    val rawEventId: String,
    val title: String,
    val start: Long,
    val end: Long,
    val allDay: Boolean,
    val writable: Boolean,
    val recurring: Boolean,
    val joinUrl: String,
    val roomSlug: String,
    val attendeeEmails: List<String>,
    val attendees: List<CalendarAttendeeWire>,
    val source: CalSource,
    val recurringEventId: String = "",
    val notes: String = "",
    val location: String = "",
    val startTimeZone: String? = null,
    val travelTimeMinutes: Int? = null,
    val myResponse: Rsvp? = null,
    val demoted: Boolean = false,
    val role: CalendarSemanticRole = CalendarSemanticRole.ORDINARY,
    val subject: CalendarEventSubject? = null,
    val platform: CalendarMeetingPlatform = CalendarMeetingPlatform.NONE,
) {
    /** Title with blank input treated as absent. */
    val shownTitle: String?
        get() = title.trim().ifEmpty { null }

    val attendance: Attendance?
        get() = Attendance.of(attendees)

    /** Whether a Google RSVP can be written for this event. */
    val canRespond: Boolean
        get() = source == CalSource.GOOGLE && myResponse != null && rawEventId.isNotEmpty()

    /** Whether this Google event can move to another editable Google calendar. */
    val canMoveBetweenCalendars: Boolean
        get() = writable &&
                source != CalSource.SUBSCRIPTION &&
                role != CalendarSemanticRole.GLOBAL_INTEREST

    /** The key that marks this one event as demoted. */
    val demotionKey: String
        get() = when (source) {
            // Passes isSubscription = false so the key takes the Google prefix. The id joins the bare
            // calendar id and the raw event id, e.g. calendar "g:abc" with event "e1" gives
            // "abc:e1".
            CalSource.GOOGLE -> CalendarKeys.eventDemotion(
                isSubscription = false,
                eventId = "${calendarId.removePrefix("g:")}:$rawEventId",
            )
            // Subscription and device events are keyed by their own id instead.
            CalSource.SUBSCRIPTION, CalSource.DEVICE -> "event:$id"
        }

    /**
     * End is exclusive, so an event ending exactly at now counts as past.
     */
    fun isPast(now: Long): Boolean = end <= now

    /** The Google calendar id without the "g:" prefix. */
    val googleCalendarId: String
        get() = calendarId.removePrefix("g:")

    /** The event id a Google write targets; series-wide writes use the series id. */
    fun googleTarget(wholeSeries: Boolean): String =
        if (wholeSeries && recurringEventId.isNotEmpty()) recurringEventId else rawEventId

    companion object {
        /**
         * These are millisecond durations, in the same unit as start and end.
         */
        private const val HOUR = 3_600_000L
        private const val MINUTE = 60_000L

        /** Build from a Google wire event; null when its calendar isn't listed or its start can't be read. */
        fun google(
            wire: CalendarEventWire,
            calendars: List<CalCalendar>,
            ownHosts: List<String>,
            zone: ZoneId,
        ): CalEvent? {
            // An event whose calendar isn't among the listed ones is dropped.
            val calendar = calendars.find { it.id == CalendarKeys.google(wire.calendarId) }
                ?: return null
            // Skip rather than invent a time for an event we cannot read one from.
            val start = CalendarDates.parse(wire.start, zone) ?: return null
            // A missing or unreadable end falls back to one hour after start; the one-minute floor
            // below still applies.
            val end = CalendarDates.parse(wire.end, zone) ?: (start + HOUR)
            // Strips a leading "calendarId:" from the wire id, e.g. calendar "cal1" with id
            // "cal1:ev9" gives "ev9" and the event id "g:cal1:ev9". An id without that prefix is
            // kept unchanged.
            val rawId = wire.id.removePrefix("${wire.calendarId}:")
            // The conference URL wins, and joinUrl is used only when it is empty.
            val url = wire.conferenceUrl.ifEmpty { wire.joinUrl }
            return CalEvent(
                id = "g:${wire.calendarId}:$rawId",
                calendarId = calendar.id,
                rawEventId = rawId,
                title = wire.title,
                start = start,
                // An event lasts at least a minute.
                end = maxOf(end, start + MINUTE),
                allDay = CalendarDates.isAllDay(wire.start, wire.allDay),
                writable = calendar.writable,
                recurring = wire.recurring,
                joinUrl = url,
                roomSlug = wire.roomSlug,
                attendeeEmails = wire.attendees.map { it.email.trim() }.filter { it.isNotEmpty() },
                attendees = wire.attendees,
                source = CalSource.GOOGLE,
                recurringEventId = wire.recurringEventId,
                notes = wire.description,
                location = wire.location,
                startTimeZone = wire.startTimeZone,
                travelTimeMinutes = wire.travelTimeMinutes?.toInt(),
                myResponse = wire.attendees.firstOrNull { it.isSelf }?.let { Rsvp.of(it.status.value) },
                demoted = wire.demoted,
                // A role set on the event wins over its calendar's role.
                role = wire.calendarRole.takeUnless { it == CalendarSemanticRole.ORDINARY }
                    ?: calendar.role,
                subject = wire.subject,
                platform = MeetingPlatforms.inferred(
                    joinUrl = url,
                    location = wire.location,
                    roomSlug = wire.roomSlug,
                    ownHosts = ownHosts,
                ),
            )
        }

        /** Build from a subscription event; null when its calendar isn't listed or its start can't be read. */
        fun subscription(
            summary: SubscriptionEventSummary,
            calendars: List<CalCalendar>,
            demotedKeys: Set<String>,
            ownHosts: List<String>,
            zone: ZoneId,
        ): CalEvent? {
            val calendarId = CalendarKeys.subscription(summary.subscriptionId)
            // Drop events whose subscription calendar isn't among the listed ones.
            if (calendars.none { it.id == calendarId }) return null
            val start = CalendarDates.parse(summary.start, zone) ?: return null
            val end = CalendarDates.parse(summary.end, zone) ?: (start + HOUR)
            // Only a value starting with "http" (which includes "https") becomes the join link,
            // while the room slug is still read from the raw url.
            val url = summary.url.takeIf { it.startsWith("http") }.orEmpty()
            val slug = MeetingPlatforms.roomSlug(summary.url).orEmpty()
            // Built with demoted left false so its demotionKey can be computed first.
            val candidate = CalEvent(
                id = summary.id,
                calendarId = calendarId,
                rawEventId = summary.id,
                title = summary.title,
                start = start,
                end = maxOf(end, start + MINUTE),
                allDay = summary.allDay,
                writable = false,
                recurring = summary.recurring,
                joinUrl = url,
                roomSlug = slug,
                attendeeEmails = emptyList(),
                attendees = emptyList(),
                source = CalSource.SUBSCRIPTION,
                notes = summary.description,
                location = summary.location,
                platform = MeetingPlatforms.inferred(url, summary.location, slug, ownHosts),
            )
            // The demotion flag is set on a copy because demotionKey needs the built event's
            // source and id; for a subscription event the key is "event:" plus its id.
            return candidate.copy(demoted = demotedKeys.contains(candidate.demotionKey))
        }
    }
}
