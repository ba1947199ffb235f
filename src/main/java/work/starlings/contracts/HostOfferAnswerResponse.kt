/*
 * Serializable answer payload: a status plus room and meeting identifiers, read and written under
 * snake_case JSON keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HostOfferAnswerResponse(
  val status: HostOfferAnswerResponseStatus,
  @SerialName("room_slug") val roomSlug: String,
  @SerialName("meeting_id") val meetingId: String,
)
