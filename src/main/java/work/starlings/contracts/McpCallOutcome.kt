/*
 * Wraps a call outcome label in an inline value class that serializes and prints as the bare
 * string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
public value class McpCallOutcome(public val value: String) {
    override fun toString(): String = value

    public companion object {
        public val OK: McpCallOutcome = McpCallOutcome("ok")

        public val REPLAYED: McpCallOutcome = McpCallOutcome("replayed")

        public val REFUSED: McpCallOutcome = McpCallOutcome("refused")

        public val FAILED: McpCallOutcome = McpCallOutcome("failed")

        /**
         * Equality compares value, so a decoded "ok" equals OK.
         */
        public val known: List<McpCallOutcome> = listOf(OK, REPLAYED, REFUSED, FAILED)
    }
}
