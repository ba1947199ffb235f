/*
 * Wraps an outcome string in an inline value class, so any string decodes, not only the listed
 * constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class MeetingAgentAcknowledgementOutcome(
    public val `value`: String,
) {
    override fun toString(): String = value

    public companion object {
        public val COMMITTED: MeetingAgentAcknowledgementOutcome = MeetingAgentAcknowledgementOutcome("committed")

        /**
         * Recognised outcomes, holding COMMITTED alone.
         */
        public val known: List<MeetingAgentAcknowledgementOutcome> = listOf(COMMITTED)
    }
}
