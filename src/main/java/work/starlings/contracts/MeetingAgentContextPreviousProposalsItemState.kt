/*
 * Wraps a state string in a serializable inline value class that is encoded as the bare string,
 * and the companion names four states. Any string is accepted, so decoded values may fall outside
 * those four.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class MeetingAgentContextPreviousProposalsItemState(val `value`: String) {
    override fun toString(): String = value

    companion object {
        public val PROPOSED: MeetingAgentContextPreviousProposalsItemState =
            MeetingAgentContextPreviousProposalsItemState("proposed")

        public val FILED: MeetingAgentContextPreviousProposalsItemState =
            MeetingAgentContextPreviousProposalsItemState("filed")

        public val RECORDED: MeetingAgentContextPreviousProposalsItemState =
            MeetingAgentContextPreviousProposalsItemState("recorded")

        public val DISMISSED: MeetingAgentContextPreviousProposalsItemState =
            MeetingAgentContextPreviousProposalsItemState("dismissed")

        /**
         * Lists the four constants in declaration order, so checking membership here separates the
         * named states from any other string.
         */
        public val known: List<MeetingAgentContextPreviousProposalsItemState> =
            listOf(PROPOSED,
                    FILED,
                    RECORDED,
                    DISMISSED)
    }
}
