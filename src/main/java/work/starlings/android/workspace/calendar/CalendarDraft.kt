package work.starlings.android.workspace.calendar

/**
 * Editable fields of one calendar event.
 */
data class CalendarDraft(
    val title: String = "",
    val start: Long = 0L,
    val end: Long = 0L,
    val allDay: Boolean = false,
    val calendarId: String = "",
    val location: String = "",
    val notes: String = "",
    val attendees: List<String> = emptyList(),
    /** True when the attendee list was explicitly edited. */
    val attendeesChanged: Boolean = false,
    /** Optional meeting link and room; null when the event carries none. */
    val joinUrl: String? = null,
    val roomSlug: String? = null,
    /** Travel time in minutes; zero means none. */
    val travelTimeMinutes: Int = 0,
) {
    /** A draft needs a non-blank title, a calendar id, and an end after its start. */
    val isValid: Boolean get() = title.isNotBlank() && calendarId.isNotEmpty() && end > start
}
