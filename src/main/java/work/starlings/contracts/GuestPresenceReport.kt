/*
 * Serializable presence report using snake_case JSON keys where marked; only the presence id and
 * stage are required, and the other fields default to null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GuestPresenceReport(
    @SerialName("presence_id") val presenceId: String,
    val stage: GuestPresenceStage,
    val name: String? = null,
    @SerialName("booking_token") val bookingToken: String? = null,
    val client: GuestClient? = null,
)
