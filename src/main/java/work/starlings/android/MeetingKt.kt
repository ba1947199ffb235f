@file:JvmName("MeetingKt")

package work.starlings.android

/** The largest image side the phone asks for. */
private const val CHAT_IMAGE_MAX_SIDE = 2048
