package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response carrying the meeting id.
 */
@Serializable
data class AmbientMeetingResponse(
    @SerialName("meeting_id") val meetingId: String,
)
