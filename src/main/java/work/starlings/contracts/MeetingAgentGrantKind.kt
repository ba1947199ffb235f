/*
 * Wraps a grant-kind string in a value class that serializes as the bare string, with two
 * predefined kinds.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class MeetingAgentGrantKind(val value: String) {
    override fun toString(): String = value

    companion object {
        val MANUAL = MeetingAgentGrantKind("manual")
        val BUILT_IN_PRODUCT = MeetingAgentGrantKind("built_in_product")

        /**
         * The constructor also accepts strings outside this list.
         */
        val known: List<MeetingAgentGrantKind> =
            listOf(MANUAL, BUILT_IN_PRODUCT)
    }
}
