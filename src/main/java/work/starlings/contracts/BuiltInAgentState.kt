/*
 * Holds a built-in-agent lifecycle state string, serialized as the bare string, with five named
 * states.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Built-in-agent lifecycle states. */
@Serializable
@JvmInline
value class BuiltInAgentState(val value: String) {
    override fun toString(): String = value

    companion object {
        val PROVISIONING = BuiltInAgentState("provisioning")
        val READY = BuiltInAgentState("ready")
        val PAUSED = BuiltInAgentState("paused")
        val FROZEN = BuiltInAgentState("frozen")
        val REMOVED = BuiltInAgentState("removed")

        /**
         * Only these five appear here, though the constructor accepts any string.
         */
        val known: List<BuiltInAgentState> =
            listOf(PROVISIONING, READY, PAUSED, FROZEN, REMOVED)
    }
}
