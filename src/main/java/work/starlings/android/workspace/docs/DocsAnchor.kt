/*
 * Serializable anchor: a required type string plus optional quote, prefix and suffix text, each
 * defaulting to null.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.Serializable

@Serializable
data class DocsAnchor(
    val type: String,
    val quote: String? = null,
    val prefix: String? = null,
    val suffix: String? = null,
)
