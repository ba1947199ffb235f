/*
 * Wraps a meeting-format string in an inline value class that serializes as the bare string, with
 * eight named constants gathered into one list.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class MeetingFormat(val value: String) {
    /**
     * Returns the raw value, so string templates and logs show the wire string itself instead of a
     * wrapper form.
     */
    override fun toString(): String = value

    companion object {
        val DISCUSSION = MeetingFormat("discussion")
        val DECISION_MEETING = MeetingFormat("decision_meeting")
        val WORKSHOP = MeetingFormat("workshop")
        val PROCESS_WORKSHOP = MeetingFormat("process_workshop")
        val STANDUP = MeetingFormat("standup")
        val REVIEW = MeetingFormat("review")
        val INTERVIEW = MeetingFormat("interview")
        val CLIENT_CALL = MeetingFormat("client_call")

        /**
         * Holds every constant above in declaration order; the constructor accepts any string, so
         * a value outside this list can still occur.
         */
        val known: List<MeetingFormat> = listOf(
            DISCUSSION,
            DECISION_MEETING,
            WORKSHOP,
            PROCESS_WORKSHOP,
            STANDUP,
            REVIEW,
            INTERVIEW,
            CLIENT_CALL,
        )
    }
}
