package work.starlings.contracts

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** An MCP capability scope. */
@JvmInline
@Serializable
public value class McpScope(public val value: String) {
    /**
     * Yields the bare scope string, so string templates print "read", not "McpScope(value=read)".
     */
    override fun toString(): String = value

    public companion object {
        public val READ: McpScope = McpScope("read")
        public val WRITE: McpScope = McpScope("write")

        /** The scopes declared as constants here. */
        public val known: List<McpScope> = listOf(READ, WRITE)
    }
}
