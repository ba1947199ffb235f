/*
 * Holds an installation-source string, serialized as the bare string.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Built-in-agent installation sources. */
@Serializable
@JvmInline
value class BuiltInAgentInstallationSource(val value: String) {
    override fun toString(): String = value

    companion object {
        val STARLINGS_MANAGED = BuiltInAgentInstallationSource("starlings_managed")

        /**
         * Lists only the predefined sources; the constructor still accepts any string.
         */
        val known: List<BuiltInAgentInstallationSource> =
            listOf(STARLINGS_MANAGED)
    }
}
