package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * A lifecycle change to a booking: the booking was created (`booked`), moved (`rescheduled`),
 * or removed (`cancelled`).
 *
 * Modeled as a String-backed value class so it serializes to a plain string while giving callers
 * the known set plus room for unknown values.
 */
@Serializable
@JvmInline
value class InboxBookingChange(val value: String) {

    companion object {
        val BOOKED = InboxBookingChange("booked")
        val RESCHEDULED = InboxBookingChange("rescheduled")
        val CANCELLED = InboxBookingChange("cancelled")

        /**
         * Only the predefined values. A decoded change can hold any other string and still be
         * valid.
         */
        val known: List<InboxBookingChange> = listOf(
            BOOKED,
            RESCHEDULED,
            CANCELLED,
        )
    }

    /**
     * Prints the bare wire string, e.g. "booked".
     */
    override fun toString(): String = value
}
