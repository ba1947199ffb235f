package work.starlings.android.workspace.docs

import androidx.compose.runtime.MutableState

/**
 * Files one document through [data] under [act]; if anything was filed, toasts
 * the result and reloads the list.
 */
internal suspend fun docsFileAndLoad(
    data: DocsData,
    document: DocsDocumentSummary,
    act: DocsFilingAct,
    words: FiledWords,
    filing: DocsFilingChoices,
    selection: DocsSelection,
    loaded: MutableState<Boolean>,
    documents: MutableState<List<DocsDocumentSummary>>,
    error: MutableState<String?>,
) {
    val count = data.file(listOf(document), act)
    // count is how many documents data.file reports as filed. At zero there is no toast and no
    // reload, so the list stays as it is.
    if (count > 0) {
        docsListPageToast(words.say(DocsFiling.filedMessage(act, count, filing)))
        docsListPageLoad(
            selection = selection,
            data = data,
            loaded = loaded,
            documents = documents,
            error = error,
        )
    }
}
