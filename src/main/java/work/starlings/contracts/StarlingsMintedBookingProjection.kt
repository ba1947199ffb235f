package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Booking projection with optional booking details and a required status.
 */
@Serializable
public data class StarlingsMintedBookingProjection(
    val title: String? = null,
    val subject: String? = null,
    @SerialName(value = "starts_at")
    val startsAt: String? = null,
    @SerialName(value = "ends_at")
    val endsAt: String? = null,
    val status: StarlingsMintedBookingProjectionStatus,
    @SerialName(value = "reschedule_url")
    val rescheduleUrl: String? = null,
    @SerialName(value = "cancel_url")
    val cancelUrl: String? = null,
    @SerialName(value = "guest_name")
    val guestName: String? = null,
    @SerialName(value = "guest_email")
    val guestEmail: String? = null,
    val session: Boolean? = null,
)
