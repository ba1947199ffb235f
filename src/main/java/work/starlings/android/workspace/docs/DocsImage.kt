/*
 * Holds one image's metadata, decoded by kotlinx.serialization from JSON with snake_case keys.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing caption key decodes as null; every other field must be present.
 */
@Serializable
data class DocsImage(
    val id: String,
    @SerialName("content_type")
    val contentType: String,
    @SerialName("byte_size")
    val byteSize: Int,
    val caption: String? = null,
    @SerialName("created_by")
    val createdBy: String,
    @SerialName("created_at")
    val createdAt: String,
)
