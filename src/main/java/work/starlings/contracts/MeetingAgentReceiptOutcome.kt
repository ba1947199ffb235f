/*
 * Wraps a receipt outcome string in a serializable inline value that is encoded as the bare
 * string, so any string decodes, not just the named constant.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Receipt outcome; COMMITTED is the only known value.
 */
@Serializable
@JvmInline
value class MeetingAgentReceiptOutcome(val value: String) {
    companion object {
        val COMMITTED: MeetingAgentReceiptOutcome = MeetingAgentReceiptOutcome("committed")
        /**
         * An outcome absent from this list still deserializes, so membership here is how to tell
         * an unrecognized value.
         */
        val known: List<MeetingAgentReceiptOutcome> = listOf(
            COMMITTED,
        )
    }
}
