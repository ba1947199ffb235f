package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState

/**
 * Archives one document through [data] and drops it from [documents] locally,
 * with no reload.
 */
internal suspend fun docsArchive(
    data: DocsData,
    document: DocsDocumentSummary,
    documents: MutableState<List<DocsDocumentSummary>>,
) {
    data.archive(document.id)
    // Drops every row with this id in place of a reload, and only after archive returns.
    documents.value = documents.value.filterNot { it.id == document.id }
}
