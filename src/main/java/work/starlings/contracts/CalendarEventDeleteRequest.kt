package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The event to delete; a series id removes every occurrence.
 */
@Serializable
data class CalendarEventDeleteRequest(
    @SerialName("calendar_id") val calendarID: String,
    @SerialName("event_id") val googleEventID: String,
)
