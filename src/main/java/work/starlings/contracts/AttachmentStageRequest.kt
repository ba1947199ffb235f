/*
 * Serializable staging request; contentType maps to content_type, and width and height default to
 * null when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttachmentStageRequest(
    val name: String,
    @SerialName("content_type") val contentType: String,
    val bytes: Long,
    val width: Long? = null,
    val height: Long? = null,
)
