package work.starlings.android.workspace.team

/** A thread to open and the message in it to focus. */
data class ThreadFocus(val threadId: String, val messageId: String)
