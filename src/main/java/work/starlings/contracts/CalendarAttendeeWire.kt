package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One attendee on a calendar event. */
@Serializable
data class CalendarAttendeeWire(
    val name: String,
    val email: String,
    val inCrm: Boolean? = null,
    val crmUrl: String? = null,
    val status: CalendarAttendeeStatus,
    val optional: Boolean,
    @SerialName("self")
    val isSelf: Boolean,
)
