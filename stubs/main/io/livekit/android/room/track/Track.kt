// Stand-in for the LiveKit Android SDK's tracks (io.livekit.android.room.track, io.livekit:livekit-android):
// no native WebRTC or camera runs here, so tracks carry no media; they keep their source, their
// capture state and the audio sinks attached to them.
package io.livekit.android.room.track

import java.util.UUID
import livekit.org.webrtc.AudioTrackSink

enum class CameraPosition { FRONT, BACK }

enum class DataPublishReliability { RELIABLE, LOSSY }

data class LocalVideoTrackOptions(val position: CameraPosition = CameraPosition.FRONT)

/** Something that processes camera frames before they are sent. */
interface VideoProcessor

abstract class Track(val name: String) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
}

open class VideoTrack(name: String) : Track(name)

class LocalVideoTrack(
    var options: LocalVideoTrackOptions,
    val videoProcessor: VideoProcessor?,
) : VideoTrack("camera") {
    var capturing = false
        private set

    fun startCapture() {
        capturing = true
    }

    fun stopCapture() {
        capturing = false
    }

    fun dispose() = stopCapture()

    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        if (position != null) options = options.copy(position = position)
    }
}

open class AudioTrack(name: String) : Track(name) {
    val sinks = mutableSetOf<AudioTrackSink>()

    fun addSink(sink: AudioTrackSink) {
        sinks += sink
    }

    fun removeSink(sink: AudioTrackSink) {
        sinks -= sink
    }
}

/** A published track of a participant: its id, the track (a remote one carries no media here) and whether it is muted. */
class TrackPublication(val source: Track.Source, val track: Track?, var muted: Boolean = false) {
    val sid: String = "TR_" + UUID.randomUUID().toString().take(12)
}
