/*
 * Serializable record of a named tool with an optional description and an optional approval flag,
 * whose serialized key is requires_approval.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgentManifestTool(
    val name: String,
    val description: String? = null,
    @SerialName("requires_approval") val requiresApproval: Boolean? = null,
)
