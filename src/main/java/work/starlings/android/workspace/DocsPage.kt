package work.starlings.android.workspace

import work.starlings.android.workspace.docs.DocsSelection

// The pages the docs screen can show.
sealed interface DocsPage {
    // A document, by doc id; the title travels with the page.
    data class Read(val id: String, val title: String) : DocsPage

    // The graph page.
    data object Graph : DocsPage

    // A document list for the given selection.
    data class List(val selection: DocsSelection) : DocsPage
}
