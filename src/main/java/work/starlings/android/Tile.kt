package work.starlings.android

import io.livekit.android.room.track.VideoTrack

/** One participant tile, identified by [key]. */
data class Tile(
    val key: String,
    val name: String,
    val initialsOf: String,
    val isLocal: Boolean,
    val speaking: Boolean,
    val video: VideoTrack?,
    val screenShare: Boolean,
    /** When the hand was raised; null when the hand is down. */
    val handRaisedAt: Long? = null,
    /** True for the meeting host. */
    val host: Boolean = false,
    val facts: ParticipantFacts = ParticipantFacts(null, false, false),
    /** Connection quality; UNKNOWN by default. */
    val quality: CallQuality = CallQuality.UNKNOWN,
)
