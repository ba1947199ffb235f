/*
 * Carries a reply to one calendar event; the calendar and event IDs serialize under snake_case
 * keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CalendarEventRespondRequest(
    @SerialName("calendar_id") val calendarId: String,
    @SerialName("event_id") val eventId: String,
    val response: CalendarEventReply,
)
