/*
 * Bundles the callbacks and filing choices that a docs row uses to open, copy, file, rename or
 * archive a document.
 */
package work.starlings.android.workspace.docs

class DocsRowActions(
    val onOpen: (DocsDocumentSummary) -> Unit,
    val onCopied: (String) -> Unit,
    val filing: DocsFilingChoices,
    val onFile: (DocsDocumentSummary, DocsFilingAct) -> Unit,
    val onRename: (DocsDocumentSummary) -> Unit,
    val onArchive: (DocsDocumentSummary) -> Unit,
)
