package work.starlings.android

import work.starlings.contracts.CalendarEventReply

/**
 * The participant's answer to a calendar-originated call's invitation.
 *
 * The presentation mirror of the [CalendarEventReply] wire vocabulary: [wire] is the string the
 * wire carries. The answers offered are taken from [CalendarValues.rsvpAnswers] rather than
 * redeclared here.
 */
enum class Rsvp(val wire: String) {
    ACCEPTED("accepted"),
    DECLINED("declined"),
    TENTATIVE("tentative"),
    /**
     * Keeps the wire's camel case, so of("needs_action") returns null.
     */
    NEEDS_ACTION("needsAction");

    /** The wire reply whose value equals [wire], or null. */
    val reply: CalendarEventReply? get() = CalendarEventReply.entries.firstOrNull { it.value == wire }

    companion object {
        /**
         * The answers offered on the call screen's RSVP row, derived from the shared
         * [CalendarValues.rsvpAnswers] rather than from [entries]. Answers that [Rsvp] cannot
         * mirror are dropped.
         */
        val answers: List<Rsvp> = CalendarValues.rsvpAnswers.mapNotNull { of(it.response) }

        /**
         * Exact, case-sensitive match on [wire]; an unknown value gives null.
         */
        fun of(raw: String): Rsvp? = entries.firstOrNull { it.wire == raw }
    }
}
