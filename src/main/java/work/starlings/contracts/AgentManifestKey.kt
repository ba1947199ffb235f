/*
 * Serializable record pairing a key name with a boolean set flag.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class AgentManifestKey(
    val name: String,
    val set: Boolean,
)
