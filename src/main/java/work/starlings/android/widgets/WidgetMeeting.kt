package work.starlings.android.widgets

import kotlinx.serialization.Serializable
import work.starlings.android.UpcomingEvent

/** One meeting entry of the widget snapshot. */
@Serializable
data class WidgetMeeting(
    val id: String,
    val title: String,
    val start: String,
    val end: String,
    val calendar: String = "",
    val allDay: Boolean = false,
    val demoted: Boolean = false,
    val calendarId: String? = null,
    val isVideo: Boolean = false,
    val join: WidgetJoin? = null,
    val attendees: List<String> = emptyList(),
) {
    /** Converts this entry to an [UpcomingEvent], leaving its remaining field at its default. */
    fun upcoming(): UpcomingEvent = UpcomingEvent(id, title, start, end, allDay, demoted, calendarId)
}
