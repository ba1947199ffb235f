/*
 * Optional frontmatter metadata for a create-document request: every field defaults to null, so
 * keys missing from serialized input decode as null, and supersededBy is read and written under
 * the key superseded_by.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocsCreateDocumentRequestFrontmatter(
    val date: String? = null,
    val status: DocsCreateDocumentRequestFrontmatterStatus? = null,
    val owner: String? = null,
    val reviewed: String? = null,
    val supersedes: String? = null,
    @SerialName("superseded_by")
    val supersededBy: String? = null,
    val source: String? = null,
)
