// Stand-in for io.livekit.android.compose.ui.VideoTrackView (io.livekit:livekit-android-compose-components):
// the real view renders a track's frames with WebRTC; the stand-in tracks carry none, so this draws
// the empty picture, a plain dark area.
package io.livekit.android.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

@Composable
fun VideoTrackView(room: Room?, videoTrack: VideoTrack?, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(Color(0xFF101418)))
}
