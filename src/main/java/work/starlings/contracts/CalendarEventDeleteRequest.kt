package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Removes one event (or its series) from a calendar. */
@Serializable
data class CalendarEventDeleteRequest(
    @SerialName("calendar_id") val calendarID: String? = null,
    @SerialName("event_id") val googleEventID: String,
)
