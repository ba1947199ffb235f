package work.starlings.android.widgets

import java.time.ZoneId
import work.starlings.android.workspace.home.HomeLinks

/** Where tapping the next-meeting surface takes the operator. */
sealed interface NextMeetingDoor {

    /** A managed room link. */
    data class Room(val link: String) : NextMeetingDoor

    /** An external join link. */
    data class External(val url: String) : NextMeetingDoor

    /** A focus meeting with no join link: its calendar event. */
    data class Event(val path: String) : NextMeetingDoor

    /** No focus meeting: the calendar. */
    data object Calendar : NextMeetingDoor

    companion object {
        const val CALENDAR_PATH = "/calendar"

        fun resolve(
            file: WidgetAgendaFile?,
            now: Long,
            zone: ZoneId = ZoneId.systemDefault(),
        ): NextMeetingDoor {
            // This is the same focus choice the countdown plan makes, so for the same inputs a tap
            // opens the meeting shown.
            val meeting = WidgetAgenda.focus(WidgetAgenda.plan(file, now, zone), file)
                ?: return Calendar
            val join = meeting.join
                ?: return Event(HomeLinks.calendarEvent(meeting.id, meeting.start, zone))
            // The when is exhaustive, so a new join kind fails to compile until it is handled
            // here.
            return when (join.kind) {
                WidgetJoin.Kind.ROOM -> Room(join.url)
                WidgetJoin.Kind.EXTERNAL -> External(join.url)
            }
        }
    }
}
