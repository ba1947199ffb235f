/*
 * Inline serializable wrapper around a kind string, with named constants for the known values.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class MeetingAgentContextPreviousProposalsItemKind(val value: String) {
    companion object {
        val ACTION = MeetingAgentContextPreviousProposalsItemKind("action")
        val DECISION = MeetingAgentContextPreviousProposalsItemKind("decision")

        /**
         * Any string still decodes as a kind; this list holds only ACTION and DECISION.
         */
        val known: List<MeetingAgentContextPreviousProposalsItemKind> = listOf(ACTION, DECISION)
    }
}
