/*
 * Declares a serializable record for one calendar event, holding its identifiers, times, links,
 * attendees, meeting platform, recurrence details and role.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, decoding fails when any property without a default is missing, while
 * startTimeZone, travelTimeMinutes and subject may be absent and then fall back to null.
 */
@Serializable
data class CalendarEventWire(
    val id: String,
    val calendarId: String,
    val calendarSummary: String,
    val htmlLink: String,
    val title: String,
    val start: String,
    val end: String,
    val joinUrl: String,
    val roomSlug: String,
    val isMeetEvent: Boolean,
    val attendees: List<CalendarAttendeeWire>,
    val organizerSelf: Boolean,
    val platform: CalendarMeetingPlatform,
    val conferenceUrl: String,
    val allDay: Boolean,
    val recurringEventId: String,
    val recurring: Boolean,
    val description: String,
    val location: String,
    val startTimeZone: String? = null,
    val travelTimeMinutes: Long? = null,
    val demoted: Boolean,
    val calendarRole: CalendarSemanticRole,
    val subject: CalendarEventSubject? = null,
)
