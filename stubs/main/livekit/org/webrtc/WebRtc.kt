// Stand-in for the few WebRTC classes of LiveKit's build of WebRTC (livekit.org.webrtc, in
// io.livekit:livekit-android and livekit-android-camerax) that the app names: no native WebRTC runs
// here, so audio sinks get no frames and the camera provider only reports whether a camera exists.
package livekit.org.webrtc

import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import java.nio.ByteBuffer

interface AudioTrackSink {
    fun onData(
        audioData: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        numberOfChannels: Int,
        numberOfFrames: Int,
        absoluteCaptureTimestampMs: Long,
    )
}

/** The GL context video processors draw with; there is none here. */
class EglBase

object CameraXHelper {
    class Provider {
        fun isSupported(context: Context): Boolean =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    fun createCameraProvider(owner: LifecycleOwner, useCases: Array<UseCase>): Provider = Provider()
}
