/*
 * Serializable skill entry with a required name and an optional description defaulting to null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class AgentManifestSkill(
    val name: String,
    val description: String? = null,
)
