/*
 * Holds one annotation record on a versioned document in a kotlinx.serialization class whose
 * property names are mapped to snake_case keys with SerialName.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults must be present when decoding, or decoding throws; nullable ones
 * default to null when absent. The anchor goes through DocsAnnotationAnchorSerializer instead of a
 * generated serializer, and the timestamps stay unparsed strings.
 */
@Serializable
data class DocsAnnotation(
    val id: String,
    @SerialName("document_id") val documentId: String,
    @SerialName("document_version") val documentVersion: Long,
    @SerialName("thread_id") val threadId: String,
    @SerialName("parent_id") val parentId: String? = null,
    val author: String,
    @SerialName("author_name") val authorName: String? = null,
    @SerialName("author_kind") val authorKind: DocsAnnotationAuthorKind,
    @SerialName("body_md") val bodyMd: String,
    @Serializable(with = DocsAnnotationAnchorSerializer::class) val anchor: DocsAnnotationAnchor? = null,
    val status: DocsAnnotationStatus,
    @SerialName("resolved_by") val resolvedBy: String? = null,
    @SerialName("resolved_at") val resolvedAt: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    val orphaned: Boolean? = null,
)
