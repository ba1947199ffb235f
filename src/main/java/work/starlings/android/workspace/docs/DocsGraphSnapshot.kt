package work.starlings.android.workspace.docs

/**
 * One fetch of the graph's data, published together: the documents and the edges between them,
 * tagged with a revision.
 */
class DocsGraphSnapshot(
    val documents: List<DocsDocumentSummary>,
    val edges: List<DocsGraphEdge>,
    val revision: Int,
)
