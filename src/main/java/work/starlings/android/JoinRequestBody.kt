package work.starlings.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The knock: who asks to join, the booking it comes through, if any, and the app asking. */
@Serializable
data class JoinRequestBody(
    val name: String,
    val email: String,
    @SerialName("booking_token") val bookingToken: String? = null,
    val client: GuestClient,
)
