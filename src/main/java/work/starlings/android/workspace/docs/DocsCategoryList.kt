/*
 * Serializable wrapper for a list of document categories, each with an id, label, position and
 * count.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.Serializable

@Serializable
data class DocsCategoryList(
    val categories: List<DocsCategoryInfo>,
) {
    @Serializable
    data class DocsCategoryInfo(
        val id: String,
        val label: String,
        val position: Int,
        val count: Int,
    )
}
