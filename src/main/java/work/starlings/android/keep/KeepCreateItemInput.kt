/*
 * Serializable input for creating an item: identifiers, kind, a sealed value and its key version,
 * written to JSON as key_version.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeepCreateItemInput(
    val id: String,
    val name: String,
    val kind: KeepItemKind,
    val sealed: KeepSealed,
    @SerialName("key_version") val keyVersion: Int,
)
