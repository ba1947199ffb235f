package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request payload describing a captured meeting.
 *
 * `title` is only encoded when it differs from [Patch.Omit].
 * `attendees` is only encoded when it is not null.
 */
@Serializable
data class AmbientMeetingRequest(
    @SerialName("started_at") val startedAt: String,
    @SerialName("ended_at") val endedAt: String,
    val title: Patch<String> = Patch.Omit,
    val attendees: List<AmbientAttendee>? = null,
)
