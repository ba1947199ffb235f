// Stand-in for the LiveKit Android SDK's entry point (io.livekit:livekit-android): the SDK needs
// native WebRTC and a media server, neither of which runs here. Rooms made here talk to the small
// room relay of the stand-in control service: participants and data messages, no media.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
