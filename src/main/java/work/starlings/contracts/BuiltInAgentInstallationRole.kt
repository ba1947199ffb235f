/*
 * Holds an installation-role string, serialized as the bare string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Built-in-agent installation roles. */
@Serializable
@JvmInline
value class BuiltInAgentInstallationRole(val value: String) {
    /**
     * Returns the raw value, so string templates print the wire form.
     */
    override fun toString(): String = value

    companion object {
        val MEETING_FOLLOW_THROUGH = BuiltInAgentInstallationRole("meeting_follow_through")

        val known: List<BuiltInAgentInstallationRole> =
            listOf(MEETING_FOLLOW_THROUGH)
    }
}
