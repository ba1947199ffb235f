package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A meeting's stored material: where it was held, when it started (epoch ms) and its transcript.
 * title is null for an untitled meeting.
 */
@Serializable
data class ArtifactMaterialResponse(
    @SerialName("room_slug") val roomSlug: String,
    @SerialName("meeting_id") val meetingId: String,
    val title: String? = null,
    @SerialName("started_at") val startedAt: Long,
    val transcript: List<TranscriptSegment>,
)
