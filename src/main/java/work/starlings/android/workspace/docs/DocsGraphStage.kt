package work.starlings.android.workspace.docs

/**
 * The graph's two stages: documents alone, or documents plus the link layer.
 */
enum class DocsGraphStage { DOCUMENTS, LINKS }
