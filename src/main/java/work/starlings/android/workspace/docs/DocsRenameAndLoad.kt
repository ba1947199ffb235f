/*
 * Sends a title-only update for one document, then refreshes the shared loaded, documents and
 * error states through docsListPageLoad.
 */
package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState

/**
 * Renames one document through [data], then reloads the list.
 */
internal suspend fun docsRenameAndLoad(
    data: DocsData,
    document: DocsDocumentSummary,
    title: String,
    selection: DocsSelection,
    loaded: MutableState<Boolean>,
    documents: MutableState<List<DocsDocumentSummary>>,
    error: MutableState<String?>,
) {
    // Being suspend calls in sequence, this update finishes before the reload begins.
    data.update(document.id, DocsUpdateDocument(title = title))
    // Unlike docsFileAndLoad, the reload runs on every call, with no count check.
    docsListPageLoad(
        selection = selection,
        data = data,
        loaded = loaded,
        documents = documents,
        error = error,
    )
}
