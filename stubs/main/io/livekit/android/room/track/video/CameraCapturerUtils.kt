// Stand-in for io.livekit.android.room.track.video.CameraCapturerUtils (io.livekit:livekit-android):
// keeps the registered camera providers; no camera capture runs here.
package io.livekit.android.room.track.video

import livekit.org.webrtc.CameraXHelper

object CameraCapturerUtils {
    val providers = mutableListOf<CameraXHelper.Provider>()

    fun registerCameraProvider(provider: CameraXHelper.Provider) {
        providers += provider
    }
}
