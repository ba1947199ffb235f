/*
 * Holds one attendee's name, reply state and membership flag.
 */
package work.starlings.android.ui

data class AttendeeFace(
    val name: String,
    val reply: AttendeeReply,
    val isMember: Boolean,
)
