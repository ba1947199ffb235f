/*
 * Wraps a kind string in an inline value class, so it serializes as the bare string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class MeetingAgentPrepareKind(val value: String) {
    companion object {
        val BUILT_IN_PRODUCT = MeetingAgentPrepareKind("built_in_product")
        val MANUAL = MeetingAgentPrepareKind("manual")

        /**
         * Lists only these two constants, though any other string still builds a kind.
         */
        val known: List<MeetingAgentPrepareKind> =
            listOf(BUILT_IN_PRODUCT, MANUAL)
    }
}
