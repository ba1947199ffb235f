package work.starlings.android.workspace.docs

/** A document in the docs graph. */
data class DocsGraphNode(
    val id: String,
    val path: String,
    val title: String,
)
