package work.starlings.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.livekit.android.compose.ui.VideoTrackView
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

/** Draws [track] of [room], filling the space it is given. */
@Composable
fun Video(room: Room, track: VideoTrack) {
    VideoTrackView(room, track, Modifier.fillMaxSize())
}
