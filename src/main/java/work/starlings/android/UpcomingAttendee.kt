package work.starlings.android

/** One attendee's response status on an event. */
data class UpcomingAttendee(val status: String, val isSelf: Boolean)
