package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Moves one event between two calendars of the same Google account.
 */
@Serializable
data class CalendarEventMoveRequest(
    @SerialName("calendar_id") val calendarId: String,
    @SerialName("event_id") val eventId: String,
    @SerialName("target_calendar_id") val targetCalendarId: String,
)
