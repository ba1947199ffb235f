/*
 * Serializable request body linking an owner and repo to a project under project_id, with optional
 * label, milestone and primary flag.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmProjectRepoCreate(
    @SerialName("project_id") val projectId: String,
    val owner: String,
    val repo: String,
    val label: Patch<String> = Patch.Omit,
    val milestone: Patch<String> = Patch.Omit,
    @SerialName("is_primary") val isPrimary: Boolean? = null,
)
