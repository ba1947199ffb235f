package work.starlings.android.workspace.calendar

/** One row in a calendar layer. */
data class CalendarLayerItem(
    val id: String,
    val kind: CalendarLayerKind,
    val title: String,
    /** Epoch millis. */
    val start: Long,
    val end: Long,
    val allDay: Boolean,
    /** The record's web address; empty when there is none. */
    val url: String = "",
    /** Secondary line such as a location, subject line or project name. */
    val detail: String = "",
    val assignee: String = "",
    /** Whether the signed-in user is the assignee, so it reads "You". */
    val isMine: Boolean = false,
    /** Stored status, e.g. "in_review" or "completed". */
    val status: String = "",
    /** Description or notes. */
    val notes: String = "",
    /** Work that relates to this layer item: the subject being worked (kind
     * `project`/`lead`/`event`, otherwise a partner) or a link into Mine. */
    val workLinks: List<CalendarLayerWorkLink> = emptyList(),
) {
    /** The trimmed title, or null when it is blank. */
    val shownTitle: String? get() = title.trim().ifEmpty { null }

    /**
     * An item whose end equals now already counts as past. Because the test uses end rather than
     * start, an item still under way is not past.
     */
    fun isPast(now: Long): Boolean = end <= now

    /** The stored status with underscores turned into spaces and the first letter capitalised. */
    val statusText: String
        get() = status.replace('_', ' ').replaceFirstChar { it.uppercase() }

    /** Whether the status marks the work as finished. */
    val isFinished: Boolean get() = status.lowercase() in setOf("completed", "done")
}
