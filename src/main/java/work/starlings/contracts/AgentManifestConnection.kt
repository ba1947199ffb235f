/*
 * Serializable connection entry: a required name and an optional protocol, null when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class AgentManifestConnection(
    val name: String,
    val protocol: String? = null,
)
