package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Attendee status from the calendar provider. Open wrapper: any string is kept as-is, the companion
 * constants only name the common values.
 */
@Serializable
@JvmInline
value class CalendarAttendeeStatus(val value: String) {
    /**
     * Returns the bare string, so templates and logs show "accepted" rather than the generated
     * value-class form.
     */
    override fun toString(): String = value

    companion object {
        val ACCEPTED = CalendarAttendeeStatus("accepted")
        val DECLINED = CalendarAttendeeStatus("declined")
        val TENTATIVE = CalendarAttendeeStatus("tentative")
        val NEEDS_ACTION = CalendarAttendeeStatus("needsAction")
        val UNKNOWN = CalendarAttendeeStatus("unknown")
        /**
         * Other strings remain valid statuses even though they are not in this list.
         */
        val known = listOf(ACCEPTED, DECLINED, TENTATIVE, NEEDS_ACTION, UNKNOWN)
    }
}
