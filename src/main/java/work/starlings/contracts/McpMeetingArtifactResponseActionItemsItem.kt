/*
 * Serializable action item with required text and optional owner hint, task id and door.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so JSON lacking them still decodes; owner_hint and task_id map
 * to camelCase properties.
 */
@Serializable
data class McpMeetingArtifactResponseActionItemsItem(
    val text: String,
    @SerialName("owner_hint") val ownerHint: String? = null,
    @SerialName("task_id") val taskId: String? = null,
    val door: String? = null,
)
