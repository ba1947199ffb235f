package work.starlings.android

import io.livekit.android.room.Room

/** Forward every room event to the session as it arrives. */
suspend fun connectEvents(room: Room, session: CallSession) {
  // Suspends until the event flow completes or this coroutine is cancelled.
  room.events.events.collect { session.onRoomEvent(it) }
}
