/*
 * Serializable request body for creating a document, where only the title is required.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * EncodeDefault makes body_md, subjects and tags always serialize, even when empty; the other
 * defaulted fields are written only if the Json configuration encodes defaults.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DocsCreateDocument(
    val title: String,
    @SerialName("folder_path") val folderPath: String? = null,
    @SerialName("body_md") @EncodeDefault val bodyMd: String = "",
    val category: String? = null,
    @EncodeDefault val subjects: List<DocsSubject> = emptyList(),
    @EncodeDefault val tags: List<String> = emptyList(),
    val message: String? = null,
)
