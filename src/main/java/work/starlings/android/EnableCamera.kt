package work.starlings.android

import io.livekit.android.room.Room

/** Publish the camera and refresh the session state. */
suspend fun enableCamera(room: Room, session: CallSession) {
  room.localParticipant.setCameraEnabled(true)
  // Refresh waits for the toggle to finish so state matches it.
  session.refresh()
}
