/*
 * Serializable request body in which only title and roomSlug must be present; optional fields
 * omitted from the JSON decode as null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys use snake_case, so roomSlug is read from and written to room_slug.
 */
@Serializable
data class CalendarBookingMintRequest(
    val title: String,
    val start: String? = null,
    val end: String? = null,
    @SerialName("room_slug") val roomSlug: String,
    @SerialName("join_url") val joinUrl: String? = null,
    @SerialName("guest_name") val guestName: String? = null,
    @SerialName("guest_email") val guestEmail: String? = null,
)
