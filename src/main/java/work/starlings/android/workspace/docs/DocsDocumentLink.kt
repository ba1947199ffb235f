package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A link from a document. Only [target] is required; the resolved id and path are
 *  optional and default to null when absent from the payload. */
@Serializable
data class DocsDocumentLink(
    val target: String,
    @SerialName("to_id") val toId: String? = null,
    @SerialName("to_path") val toPath: String? = null,
)
