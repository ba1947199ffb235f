/*
 * Serializable annotation payload with snake_case JSON keys; parentId is optional and defaults to
 * null.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocsCreateAnnotation(
    @SerialName("body_md")
    val bodyMd: String,
    @SerialName("parent_id")
    val parentId: String? = null,
)
