package work.starlings.android

import work.starlings.contracts.CalendarAttendeeStatus
import work.starlings.contracts.CalendarAttendeeWire

/** How the attendees of an event other than the user have answered; null when there are none. */
enum class Attendance {
    CONFIRMED,
    PENDING,
    DECLINED,
    ;

    companion object {
        fun of(attendees: List<CalendarAttendeeWire>): Attendance? {
            // The user's own entry never counts.
            val others = attendees.filter { !it.isSelf }
            if (others.isEmpty()) return null
            val reachable = others.filter { it.status != CalendarAttendeeStatus.DECLINED }
            return when {
                // Every other attendee declined.
                reachable.isEmpty() -> DECLINED
                // Declines are ignored while anyone remains, and one non-accepted reply among the
                // rest makes it pending.
                reachable.any { it.status != CalendarAttendeeStatus.ACCEPTED } -> PENDING
                else -> CONFIRMED
            }
        }
    }
}
