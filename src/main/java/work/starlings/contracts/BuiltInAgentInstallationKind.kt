/*
 * Holds an installation-kind string in an inline class that serializes as the bare string; the
 * companion names the predefined values.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Built-in-agent installation kinds. */
@Serializable
@JvmInline
value class BuiltInAgentInstallationKind(val value: String) {
    override fun toString(): String = value

    companion object {
        val AGENT = BuiltInAgentInstallationKind("agent")

        val known: List<BuiltInAgentInstallationKind> =
            listOf(AGENT)
    }
}
