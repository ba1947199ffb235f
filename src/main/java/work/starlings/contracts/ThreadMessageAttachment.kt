/*
 * Serializable data holding an id, name, content type (serialized as "content_type"), byte count,
 * and optional width and height that default to null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ThreadMessageAttachment(
    val id: String,
    val name: String,
    @SerialName("content_type")
    val contentType: String,
    val bytes: Long,
    val width: Long? = null,
    val height: Long? = null
)
