/*
 * Serializable reply in which token and join_url must both be present and non-null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CalendarBookingMintResponse(
    val token: String,
    @SerialName("join_url") val joinUrl: String,
)
