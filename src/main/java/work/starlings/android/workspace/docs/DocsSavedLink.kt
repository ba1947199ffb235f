/*
 * Wraps one document detail in a kotlinx-serializable holder class.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.Serializable

@Serializable
data class DocsSavedLink(val document: DocsDocumentDetail)
