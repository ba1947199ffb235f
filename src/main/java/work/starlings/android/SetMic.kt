package work.starlings.android

/** Turn the microphone on or off; turning it on is refused while the mic is locked. */
suspend fun setMic(on: Boolean, session: CallSession) {
  if (on && session.micLocked) return
  // Without a room nothing toggles, yet the event is still logged.
  session.room?.localParticipant?.setMicrophoneEnabled(on)
  session.log.event("mic", "on" to on)
  session.refresh()
}
