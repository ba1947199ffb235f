// Stand-in for the LiveKit Android SDK's text streams (io.livekit.android.room.datastream,
// io.livekit:livekit-android): a text stream arrives whole, as one chunk, through the room relay.
package io.livekit.android.room.datastream

import kotlinx.coroutines.flow.Flow

data class StreamTextOptions(val topic: String = "")

data class TextStreamInfo(val id: String, val topic: String, val timestampMs: Long)

class TextStreamReceiver(val info: TextStreamInfo, val flow: Flow<String>)
