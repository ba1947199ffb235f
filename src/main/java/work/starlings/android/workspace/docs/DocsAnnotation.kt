/*
 * Holds one comment-like record on a versioned document, decoded from snake_case JSON by
 * kotlinx.serialization, with a derived author display name.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the JSON, while the rest are required for decoding
 * to succeed. Timestamps stay unparsed strings. An empty authorName counts as absent for who, so
 * an author of the form name@domain then shows as name.
 */
@Serializable
data class DocsAnnotation(
    val id: String,
    @SerialName("document_id") val documentId: String,
    @SerialName("document_version") val documentVersion: Int,
    @SerialName("thread_id") val threadId: String,
    @SerialName("parent_id") val parentId: String? = null,
    val author: String,
    @SerialName("author_name") val authorName: String? = null,
    @SerialName("author_kind") val authorKind: String,
    @SerialName("body_md") val bodyMd: String,
    val anchor: DocsAnchor? = null,
    val status: String,
    @SerialName("resolved_by") val resolvedBy: String? = null,
    @SerialName("resolved_at") val resolvedAt: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    val orphaned: Boolean? = null,
) {
    // Display name; falls back to the part of the author before '@'.
    val who: String get() = authorName?.takeIf { it.isNotEmpty() } ?: author.substringBefore('@')
}
