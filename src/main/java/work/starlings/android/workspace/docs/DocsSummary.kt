/*
 * Holds a serializable summary of documents: a total plus per-category, per-source and per-folder
 * counts, each paired with a display label or title.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocsSummary(
    val categories: List<CategoryCount>,
    @SerialName("by_source") val bySource: List<SourceCount> = emptyList(),
    val folders: List<FolderCount>,
    val links: Int = 0,
    val unfiled: Int = 0,
    val total: Int,
) {
    @Serializable
    data class CategoryCount(
        val category: String,
        val label: String,
        val count: Int,
    )

    @Serializable
    data class SourceCount(
        val source: String,
        val category: String,
        val label: String,
        val count: Int,
    )

    @Serializable
    data class FolderCount(
        val path: String,
        val title: String,
        val count: Int,
    )
}
