/*
 * Describes one docs folder for kotlinx.serialization, mapping snake_case JSON keys onto the
 * Kotlin property names.
 */
package work.starlings.android.workspace.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be missing from the JSON; every other field must be present to
 * decode.
 */
@Serializable
data class DocsFolder(
    val id: String,
    val path: String,
    val slug: String,
    val title: String,
    @SerialName("parent_id") val parentId: String? = null,
    val depth: Int,
    val icon: String? = null,
    val description: String? = null,
    @SerialName("source_key") val sourceKey: String? = null,
    @SerialName("document_count") val documentCount: Int? = null,
)
