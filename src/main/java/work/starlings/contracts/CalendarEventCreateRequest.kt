/*
 * Describes the JSON body for creating a calendar event, mapping snake_case keys such as all_day
 * and time_zone onto Kotlin properties through SerialName.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only start and end lack defaults, so decoding fails without them; other absent keys become null,
 * except travel_time_minutes, which becomes Patch.Omit.
 */
@Serializable
data class CalendarEventCreateRequest(
    val title: String? = null,
    val start: String,
    val end: String,
    @SerialName("all_day")
    val allDay: Boolean? = null,
    @SerialName("join_url")
    val joinUrl: String? = null,
    @SerialName("room_slug")
    val roomSlug: String? = null,
    @SerialName("calendar_id")
    val calendarId: String? = null,
    val attendees: List<String>? = null,
    val description: String? = null,
    val location: String? = null,
    @SerialName("time_zone")
    val timeZone: String? = null,
    @SerialName("travel_time_minutes")
    val travelTimeMinutes: Patch<Long> = Patch.Omit,
)
