/*
 * Serializable item update payload whose four fields are all nullable and default to null, so
 * callers can set any subset.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeepUpdateItemInput(
    val name: String? = null,
    val kind: KeepItemKind? = null,
    val sealed: KeepSealed? = null,
    @SerialName("key_version") val keyVersion: Int? = null,
)
