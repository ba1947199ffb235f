package work.starlings.android.workspace.docs

/** Summary view of a document detail. */
fun DocsDocumentDetail.summary() = DocsDocumentSummary(
    id = id,
    path = path,
    slug = slug,
    title = title,
    kind = kind,
    visibility = visibility,
    status = status,
    sourceSystem = sourceSystem,
    sourceKind = sourceKind,
    sourceUrl = sourceUrl,
    editable = editable,
    version = version,
    byteSize = byteSize,
    contentHash = contentHash,
    tags = tags,
    category = category,
    transcript = transcript,
    subjects = subjects,
    createdAt = createdAt,
    updatedAt = updatedAt,
    updatedBy = updatedBy,
    null,
    link = link,
    writtenAt = writtenAt,
)
