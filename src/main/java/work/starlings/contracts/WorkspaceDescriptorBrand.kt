/*
 * Optional branding fields of a workspace descriptor, all defaulting to null; the mark URL
 * serializes as mark_url.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceDescriptorBrand(
    val backgrounds: WorkspaceBackgroundProfile? = null,
    @SerialName("mark_url") val markUrl: String? = null,
    val accent: String? = null,
)
