// Stand-in for the LiveKit Android SDK's participants (io.livekit.android.room.participant,
// io.livekit:livekit-android): who is in the room, as the room relay of the stand-in control service
// tells it, and the local participant's tracks and data, sent through that relay. No media.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.datastream.StreamTextOptions
import io.livekit.android.room.datastream.TextStreamInfo
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoProcessor
import java.util.UUID

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

open class Participant(identity: String?) {
    @JvmInline
    value class Identity(val value: String)

    var identity: Identity? = identity?.let(::Identity)
        internal set
    var name: String? = null
        internal set
    var metadata: String? = null
        internal set
    var attributes: Map<String, String> = emptyMap()
        internal set
    /**
     * Always false in this stub; the LiveKit SDK updates it from the server's active-speaker
     * reports.
     */
    val isSpeaking: Boolean = false
    /**
     * Stays UNKNOWN: this stub's room never sets it, while the SDK follows the server's
     * connection-quality updates.
     */
    var connectionQuality: ConnectionQuality = ConnectionQuality.UNKNOWN
        internal set

    internal val publications = mutableMapOf<Track.Source, TrackPublication>()

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]

    val audioTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = publications.values.filter { it.source == Track.Source.MICROPHONE }.map { it to it.track }

    fun isCameraEnabled(): Boolean = publications[Track.Source.CAMERA]?.muted == false

    fun isMicrophoneEnabled(): Boolean = publications[Track.Source.MICROPHONE]?.muted == false
}

class RemoteParticipant(identity: String) : Participant(identity)

class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    /**
     * Only records the publication locally; unlike the SDK, nothing is captured or published to
     * the server or relay.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        val publication = publications.getOrPut(Track.Source.MICROPHONE) {
            TrackPublication(Track.Source.MICROPHONE, AudioTrack("microphone"))
        }
        publication.muted = !enabled
        return true
    }

    /**
     * Likewise, no camera runs and the relay is not told.
     */
    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        val publication = publications[Track.Source.CAMERA]
        if (publication != null) publication.muted = !enabled
        else if (enabled) publishVideoTrack(createVideoTrack(options = room.videoTrackCaptureDefaults).also { it.startCapture() })
        return true
    }

    fun createVideoTrack(
        options: LocalVideoTrackOptions = room.videoTrackCaptureDefaults,
        videoProcessor: VideoProcessor? = null,
    ): LocalVideoTrack = LocalVideoTrack(options, videoProcessor)

    suspend fun publishVideoTrack(track: LocalVideoTrack): Boolean {
        publications[Track.Source.CAMERA] = TrackPublication(Track.Source.CAMERA, track)
        return true
    }

    /** Sends [text] whole to everyone else in the room on the options' topic. */
    suspend fun sendText(text: String, options: StreamTextOptions): Result<TextStreamInfo> {
        val info = TextStreamInfo(UUID.randomUUID().toString(), options.topic, System.currentTimeMillis())
        return if (room.relayText(info, text)) Result.success(info)
        else Result.failure(IllegalStateException("not connected"))
    }

    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
    ): Result<Unit> =
        if (room.relayData(data, reliability, topic)) Result.success(Unit)
        else Result.failure(IllegalStateException("not connected"))
}
