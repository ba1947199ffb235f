package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The summary the list layer renders: enough to draw a document card
 * (kind, tags, excerpt) straight from the serialized payload.
 */
@Serializable
data class DocsDocumentSummary(
    val id: String,
    val path: String,
    /** Filename-ish label: the path's last segment. */
    val slug: String,
    val title: String,
    val kind: String,
    val visibility: String,
    val status: String,
    @SerialName("source_system") val sourceSystem: String,
    /** Role of the document within its source; "link" marks a link save.
     *  Absent on documents that don't carry one. */
    @SerialName("source_kind") val sourceKind: String? = null,
    @SerialName("source_url") val sourceUrl: String? = null,
    val editable: Boolean,
    val version: Int,
    @SerialName("byte_size") val byteSize: Int,
    @SerialName("content_hash") val contentHash: String,
    val tags: List<String>,
    /** Category, or null when the document has none. */
    val category: String? = null,
    val transcript: Boolean = false,
    val subjects: List<DocsSubject>,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    @SerialName("updated_by") val updatedBy: String? = null,
    val excerpt: String? = null,
    /** The embedded link frame when *this* document is a link save;
     *  null on ordinary documents. */
    val link: DocsLinkSave? = null,
    /** When the entry was written. Read `written` rather than
     *  `createdAt` wherever an entry is dated. */
    @SerialName("written_at") val writtenAt: String? = null,
) {
    /** When this entry was written — written_at when present, else
     *  created_at. */
    val written: String get() = writtenAt ?: createdAt

    /** True when the document is itself a link save (source kind "link"). */
    val isLinkSave: Boolean get() = sourceKind == "link"

    companion object {
        /** Lift a search hit into the card shape, filling the fields the
         *  hit doesn't carry with fixed defaults. */
        fun of(hit: DocsSearchHit): DocsDocumentSummary {
            // The slug is the text after the last '/', so "notes/plan.md" gives "plan.md". A path
            // with no '/' becomes its own slug, and a path ending in '/' gives an empty slug.
            val path = hit.path
            // A hit carries only one timestamp, so created, updated and (via `written`, since
            // writtenAt stays null) written all read hit.updatedAt. Editable is true only for
            // sourceSystem "native". isLinkSave follows hit.sourceKind, but link is always null
            // here, so a lifted link save has no frame. Byte size, hash, tags and subjects are
            // placeholders, not real values.
            return DocsDocumentSummary(
                id = hit.id,
                path = path,
                slug = path.substringAfterLast('/'),
                title = hit.title,
                kind = hit.kind,
                visibility = "internal",
                status = "active",
                sourceSystem = hit.sourceSystem,
                sourceKind = hit.sourceKind,
                sourceUrl = null,
                editable = hit.sourceSystem == "native",
                version = 1,
                byteSize = 0,
                contentHash = "",
                tags = emptyList(),
                category = null,
                transcript = false,
                subjects = emptyList(),
                createdAt = hit.updatedAt,
                updatedAt = hit.updatedAt,
                updatedBy = null,
                excerpt = null,
                link = null,
                writtenAt = null,
            )
        }
    }
}
