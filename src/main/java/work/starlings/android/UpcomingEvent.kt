/*
 * Carries one upcoming calendar event, with optional timing, calendar and attendee fields.
 */
package work.starlings.android

data class UpcomingEvent(
    val id: String,
    val title: String,
    val start: String?,
    val end: String?,
    val allDay: Boolean,
    val demoted: Boolean,
    val calendarId: String? = null,
    val attendees: List<UpcomingAttendee>? = null,
)
