package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState

/**
 * Loads the documents for [selection] through [data] and stores them.
 */
internal suspend fun docsLoad(
    selection: DocsSelection,
    data: DocsData,
    loaded: MutableState<Boolean>,
    documents: MutableState<List<DocsDocumentSummary>>,
    error: MutableState<String?>,
) {
    // This is the same loader that rename, file and refresh call, so every path writes loaded,
    // documents and error alike.
    docsListPageLoad(
        selection = selection,
        data = data,
        loaded = loaded,
        documents = documents,
        error = error,
    )
}
