/*
 * Serializable backlink record with id, path and title, all required non-null strings.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.Serializable

@Serializable
data class DocsBacklink(val id: String, val path: String, val title: String)
