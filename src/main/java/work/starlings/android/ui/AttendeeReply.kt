package work.starlings.android.ui

/** An attendee's reply state. */
enum class AttendeeReply { ACCEPTED, DECLINED, TENTATIVE, PENDING }
