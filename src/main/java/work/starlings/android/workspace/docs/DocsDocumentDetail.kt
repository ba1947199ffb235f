/*
 * Holds the full detail of one docs document as decoded by kotlinx.serialization, with snake_case
 * JSON keys mapped onto camelCase properties. The one computed property, isLinkSave, is derived
 * from sourceKind.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults must be present in the input, or decoding fails. Those with defaults
 * may be omitted. For example, JSON lacking "source_kind" leaves sourceKind null, so isLinkSave is
 * false, and a missing "transcript" becomes false.
 */
@Serializable
data class DocsDocumentDetail(
    val id: String,
    val path: String,
    val slug: String,
    val title: String,
    val kind: String,
    val visibility: String,
    val status: String,
    @SerialName("source_system") val sourceSystem: String,
    @SerialName("source_kind") val sourceKind: String? = null,
    @SerialName("source_url") val sourceUrl: String? = null,
    val editable: Boolean,
    val version: Int,
    @SerialName("byte_size") val byteSize: Int,
    @SerialName("content_hash") val contentHash: String,
    val tags: List<String>,
    val category: String? = null,
    val transcript: Boolean = false,
    val subjects: List<DocsSubject>,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("updated_by") val updatedBy: String? = null,
    @SerialName("body_md") val bodyMd: String? = null,
    val links: List<DocsDocumentLink>,
    val backlinks: List<DocsBacklink>,
    @SerialName("open_annotations") val openAnnotations: Int,
    val link: DocsLinkSave? = null,
    val images: List<DocsImage>? = null,
    @SerialName("written_at") val writtenAt: String? = null,
) {
    /** Whether this document's source kind is "link". */
    val isLinkSave: Boolean get() = sourceKind == "link"

}
