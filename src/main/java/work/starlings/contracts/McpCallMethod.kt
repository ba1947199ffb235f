/*
 * Wraps a call method name in an inline value class that serializes and prints as the bare string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
public value class McpCallMethod(public val value: String) {
    override fun toString(): String = value

    public companion object {
        public val TOOLS_CALL: McpCallMethod = McpCallMethod("tools/call")
        public val RESOURCES_READ: McpCallMethod = McpCallMethod("resources/read")
        public val PROMPTS_GET: McpCallMethod = McpCallMethod("prompts/get")

        /**
         * Any string is accepted by the constructor; only these three appear in known.
         */
        public val known: List<McpCallMethod> = listOf(TOOLS_CALL, RESOURCES_READ, PROMPTS_GET)
    }
}
