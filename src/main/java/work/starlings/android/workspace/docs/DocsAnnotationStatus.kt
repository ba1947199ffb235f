/*
 * Serializable wrapper around one status string, whose values are not limited to a fixed set.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.Serializable

@Serializable
data class DocsAnnotationStatus(val status: String)
