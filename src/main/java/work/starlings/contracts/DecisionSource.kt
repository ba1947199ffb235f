/*
 * Serializable inline wrapper around a decision source string, with four predefined constants.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class DecisionSource(val value: String) {
    override fun toString(): String = value

    companion object {
        val MESSAGE = DecisionSource("message")
        val MEETING = DecisionSource("meeting")
        val MANUAL = DecisionSource("manual")
        val AGENT = DecisionSource("agent")

        /**
         * Lists the predefined sources; any other string still constructs a valid DecisionSource.
         */
        val known = listOf(MESSAGE, MEETING, MANUAL, AGENT)
    }
}
