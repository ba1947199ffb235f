@file:JvmName("MeetingChatImageKt")

package work.starlings.android

/** See [MeetingChatImage.idOf]. */
fun meetingChatImageIdOf(text: String, room: String, meetingId: String): String? =
  MeetingChatImage.idOf(text, room, meetingId)
