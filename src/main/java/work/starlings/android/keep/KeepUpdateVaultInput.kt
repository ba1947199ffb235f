/*
 * Serializable vault update payload; icon and projectId may be null but have no defaults, so
 * callers must still pass them.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeepUpdateVaultInput(
    val name: String,
    val icon: String?,
    @SerialName("project_id") val projectId: String?,
)
