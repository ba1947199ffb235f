package work.starlings.android.workspace.docs

import kotlinx.serialization.Serializable

/** A list of document summaries together with the total count. */
@Serializable
data class DocsDocumentList(
    val documents: List<DocsDocumentSummary>,
    val total: Int,
)
