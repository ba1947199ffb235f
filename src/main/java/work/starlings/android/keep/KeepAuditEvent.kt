/*
 * Decodes one audit event with kotlinx.serialization, mapping snake_case JSON keys onto
 * properties; the vault and item fields default to null when absent.
 */
package work.starlings.android.keep

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeepAuditEvent(
    val id: String,
    @SerialName("vault_id") val vaultId: String? = null,
    @SerialName("item_id") val itemId: String? = null,
    @SerialName("item_name") val itemName: String? = null,
    val actor: String,
    val kind: String,
    @SerialName("created_at") val createdAt: String,
)
