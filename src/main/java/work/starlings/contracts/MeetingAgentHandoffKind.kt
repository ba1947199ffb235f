package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * What a meeting hands an agent; any string decodes, known lists the named values.
 */
@Serializable
@JvmInline
value class MeetingAgentHandoffKind(val value: String) {
    companion object {
        val MEETING_FOLLOW_THROUGH = MeetingAgentHandoffKind("meeting_follow_through")
        val known: List<MeetingAgentHandoffKind> = listOf(MEETING_FOLLOW_THROUGH)
    }
}
