/*
 * Serializable record of a named document with optional metadata, each absent field decoding to
 * null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the two URL properties use snake_case keys in the serialized form.
 */
@Serializable
data class AgentManifestDoc(
    val name: String,
    val title: String? = null,
    val description: String? = null,
    val source: String? = null,
    @SerialName("view_url")
    val viewUrl: String? = null,
    @SerialName("edit_url")
    val editUrl: String? = null,
    val required: Boolean? = null,
)
