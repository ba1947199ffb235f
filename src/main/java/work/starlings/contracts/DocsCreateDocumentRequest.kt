/*
 * Holds the JSON request body for creating a document, where every field is optional and defaults
 * to null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to null; whether null fields get written out depends on the Json instance's
 * encodeDefaults and explicitNulls settings.
 */
@Serializable
data class DocsCreateDocumentRequest(
    val title: String? = null,
    val url: String? = null,
    @SerialName("page_html") val pageHtml: String? = null,
    @SerialName("body_md") val bodyMd: String? = null,
    @SerialName("folder_path") val folderPath: String? = null,
    val category: String? = null,
    val subjects: List<DocsCreateDocumentRequestSubjectsItem>? = null,
    val frontmatter: DocsCreateDocumentRequestFrontmatter? = null,
    val tags: List<String>? = null,
    val visibility: DocsCreateDocumentRequestVisibility? = null,
    val message: String? = null,
)
