package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Wire value naming the kind of content carried in the meeting agent context.
 */

@JvmInline
@Serializable
value class MeetingAgentContextContentKind(val value: String) {
    /**
     * Returns the bare wire string.
     */
    override fun toString(): String = value

    companion object {
        val UNTRUSTED_MEETING_SOURCE: MeetingAgentContextContentKind =
            MeetingAgentContextContentKind("untrusted_meeting_source")
        /**
         * Decoding accepts any string, so a kind outside this list can still arrive.
         */
        val known: List<MeetingAgentContextContentKind> = listOf(UNTRUSTED_MEETING_SOURCE)
    }
}
