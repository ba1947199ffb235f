package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single document search hit. */
@Serializable
data class DocsSearchHit(
    val id: String,
    val path: String,
    val title: String,
    val kind: String,
    @SerialName("source_system") val sourceSystem: String,
    @SerialName("source_kind") val sourceKind: String? = null,
    @SerialName("updated_at") val updatedAt: String,
    val snippet: String,
)
