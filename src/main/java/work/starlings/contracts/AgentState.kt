package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Coarse-grained state of an Agent.
 *
 * Open enum: known values are exposed on the companion, and `known` lists them;
 * any other string is still a valid state.
 */
@JvmInline
@Serializable
value class AgentState(val value: String) {
    /**
     * Prints the raw string, so unrecognised states pass through unchanged.
     */
    override fun toString(): String = value

    companion object {
        val WORKING = AgentState("working")

        val READY = AgentState("ready")

        val NOT_CONNECTED = AgentState("not_connected")

        /**
         * Lists only these three; a state missing here is still valid.
         */
        val known: List<AgentState> = listOf(WORKING, READY, NOT_CONNECTED)
    }
}
