/*
 * Carries a single project ID, serialized under the key project_id.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceKeptProjectUpdateRequest(
    @SerialName("project_id") val projectId: String,
)
