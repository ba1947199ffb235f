package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState

/**
 * Marks the refresh spinner on, reloads the documents through [data], then
 * marks it off.
 */
internal suspend fun docsRefresh(
    refreshing: MutableState<Boolean>,
    selection: DocsSelection,
    data: DocsData,
    loaded: MutableState<Boolean>,
    documents: MutableState<List<DocsDocumentSummary>>,
    error: MutableState<String?>,
) {
    // Set before the load starts, so the spinner shows for the whole load.
    refreshing.value = true
    docsListPageLoad(
        selection = selection,
        data = data,
        loaded = loaded,
        documents = documents,
        error = error,
    )
    // Reached only after the load returns.
    refreshing.value = false
}
