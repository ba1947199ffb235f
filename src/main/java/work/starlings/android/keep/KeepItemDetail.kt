/*
 * Holds one item's details as decoded from JSON, with vault_id and key_version mapped to camelCase
 * properties.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeepItemDetail(
    val id: String,
    @SerialName("vault_id") val vaultId: String,
    val name: String,
    val kind: KeepItemKind,
    @SerialName("key_version") val keyVersion: Int,
    val sealed: KeepSealed,
)
