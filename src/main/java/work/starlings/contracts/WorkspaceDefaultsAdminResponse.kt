/*
 * Serializable admin payload pairing workspace defaults with their source; a missing updated_at
 * field decodes as null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceDefaultsAdminResponse(
    val defaults: WorkspaceDefaults,
    val source: WorkspaceDefaultsAdminResponseSource,
    @SerialName("updated_at")
    val updatedAt: Long? = null,
)
