/*
 * Serializable reply in which already_ended must be present when decoding, while a missing status
 * falls back to ENDED and room_closed to null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EndMeetingResponse(
    val status: EndMeetingResponseStatus = EndMeetingResponseStatus.ENDED,
    @SerialName("already_ended")
    val alreadyEnded: Boolean,
    @SerialName("room_closed")
    val roomClosed: Boolean? = null,
)
