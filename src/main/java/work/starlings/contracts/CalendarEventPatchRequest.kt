package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Changes to one calendar event; a null field is left as it is. */
@Serializable
data class CalendarEventPatchRequest(
    @SerialName("calendar_id") val calendarId: String? = null,
    @SerialName("event_id") val eventId: String,
    val summary: String? = null,
    val start: String? = null,
    val end: String? = null,
    val attendees: List<String>? = null,
    val description: String? = null,
    val location: String? = null,
    @SerialName("time_zone") val timeZone: String? = null,
    @SerialName("conference_link") val conferenceLink: String? = null,
    @SerialName("room_slug") val room: String? = null,
    @SerialName("travel_time_minutes") val travelTime: Patch<Long> = Patch.Omit,
)
