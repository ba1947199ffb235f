/*
 * Wraps a principal kind in an inline value class that serializes and prints as the bare string,
 * with three named kinds.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
public value class McpCallPrincipal(public val value: String) {
    override fun toString(): String = value

    public companion object {
        public val SESSION: McpCallPrincipal = McpCallPrincipal("session")

        public val AGENT: McpCallPrincipal = McpCallPrincipal("agent")

        public val PEER: McpCallPrincipal = McpCallPrincipal("peer")

        /**
         * An instance built from any other string is still valid but is absent from this list.
         */
        public val known: List<McpCallPrincipal> =
            listOf(SESSION, AGENT, PEER)
    }
}
