/*
 * Holds one issue event decoded with kotlinx.serialization, where only id and kind must be present
 * and the other fields default to null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The created_at and state_reason keys map to camelCase properties, and the other properties use
 * their own names as keys.
 */
@Serializable
data class CrmIssueEvent(
    val id: String,
    val kind: String,
    val actor: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val label: CrmIssueLabel? = null,
    val subject: String? = null,
    val url: String? = null,
    @SerialName("state_reason") val stateReason: String? = null,
)
