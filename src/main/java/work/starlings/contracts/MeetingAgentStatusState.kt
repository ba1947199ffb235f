/*
 * Inline value class that serializes as its plain string, so any state text decodes without error.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class MeetingAgentStatusState(val value: String) {
    override fun toString(): String = value

    companion object {
        val PREPARED = MeetingAgentStatusState("prepared")
        val COMMITTED = MeetingAgentStatusState("committed")
        /**
         * Lists only the two named states.
         */
        val known = listOf(PREPARED, COMMITTED)
    }
}
