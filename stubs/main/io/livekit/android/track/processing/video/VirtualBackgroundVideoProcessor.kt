// Stand-in for io.livekit.android.track.processing.video.VirtualBackgroundVideoProcessor
// (io.livekit:livekit-android-track-processors): holds the effect settings the app gives it. No
// frames are segmented or drawn here; camera frames handed to its analyzer are closed at once.
package io.livekit.android.track.processing.video

import android.graphics.Bitmap
import androidx.camera.core.ImageAnalysis
import io.livekit.android.room.track.VideoProcessor
import kotlinx.coroutines.CoroutineDispatcher
import livekit.org.webrtc.EglBase

class VirtualBackgroundVideoProcessor(val eglBase: EglBase, val dispatcher: CoroutineDispatcher) : VideoProcessor {
    var enabled: Boolean = true
    var backgroundImage: Bitmap? = null
    val imageAnalyzer = ImageAnalysis.Analyzer { image -> image.close() }

    fun dispose() {
        enabled = false
        backgroundImage = null
    }
}
