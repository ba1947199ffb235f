/*
 * Serializable response pairing the staged attachment with its upload path, keyed upload_path in
 * serialized form.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttachmentStagedResponse(
    val attachment: ThreadMessageAttachment,
    @SerialName("upload_path") val uploadPath: String,
)
