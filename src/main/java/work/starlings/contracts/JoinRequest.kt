package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Join request body. Only `name` is required; every other field is
 * optional and left out of the encoded output when null.
 */
@Serializable
data class JoinRequest(
    val name: String,
    val email: String? = null,
    @SerialName("booking_token") val bookingToken: String? = null,
    /** Optional presence id to join with. */
    @SerialName("presence_id") val presenceId: String? = null,
    /** Optional guest client metadata. */
    val client: GuestClient? = null,
    /** Optional recording flag. */
    val recording: Boolean? = null,
    /** Optional Cloudflare Turnstile response token. */
    @SerialName("turnstile_token") val turnstileToken: String? = null,
)
