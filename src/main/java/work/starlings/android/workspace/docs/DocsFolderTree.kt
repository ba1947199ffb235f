/*
 * Wraps a list of DocsFolder entries so they serialize as one object.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.Serializable

@Serializable
data class DocsFolderTree(val folders: List<DocsFolder>)
