package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The booking an [InboxBookingItem] reports: the guest, the start (ISO date-time), the start it
 * had before a reschedule (empty otherwise) and the calendar event it made, if any.
 */
@Serializable
data class InboxBooking(
    @SerialName("guest_name") val guestName: String,
    @SerialName("guest_organization") val guestOrganization: String? = null,
    @SerialName("guest_notes") val guestNotes: String? = null,
    @SerialName("start_time") val startTime: String,
    @SerialName("previous_start_time") val previousStartTime: String = "",
    @SerialName("google_event_id") val googleEventId: String? = null,
)
