package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Map of available service roots for a given workspace.
 */
@Serializable
data class WorkspaceDescriptorServices(
    val core: String? = null,
    @SerialName("core_groups")
    val coreGroups: List<WorkspaceDescriptorServicesCoreGroupsItem>? = null,
    val docs: String? = null,
    val keep: String? = null,
)
