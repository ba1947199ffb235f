/*
 * Wraps a prepare-operation name in an inline value class that serializes as the bare string, and
 * names two standard values.
 */
package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class MeetingAgentPrepareOperation(
    public val value: String,
) {
    public companion object {
        public val PROPOSE_NOTES: MeetingAgentPrepareOperation = MeetingAgentPrepareOperation("propose_notes")
        public val REVISE_NOTES: MeetingAgentPrepareOperation = MeetingAgentPrepareOperation("revise_notes")

        /**
         * Holds only the two constants; the constructor still accepts any other string.
         */
        public val known: List<MeetingAgentPrepareOperation> = listOf(
            PROPOSE_NOTES,
            REVISE_NOTES,
        )
    }
}
