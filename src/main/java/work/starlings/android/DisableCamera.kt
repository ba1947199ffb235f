package work.starlings.android

import io.livekit.android.room.Room

/** Stop sending the camera and refresh the session state. */
suspend fun disableCamera(room: Room, session: CallSession) {
  room.localParticipant.setCameraEnabled(false)
  // Refresh only after the suspend call returns so state sees the change.
  session.refresh()
}
