/*
 * Holds one calendar event's id, title, start time and notice firing time.
 */
package work.starlings.android

data class MeetingNotice(val eventId: String, val title: String, val start: Long, val fireAt: Long)
