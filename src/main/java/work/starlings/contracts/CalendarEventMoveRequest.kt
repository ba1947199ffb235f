package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Moves one event from its calendar to another of the same account. */
@Serializable
data class CalendarEventMoveRequest(
    @SerialName("calendar_id") val calendarId: String,
    @SerialName("event_id") val eventId: String,
    @SerialName("target_calendar_id") val targetCalendarId: String,
)
