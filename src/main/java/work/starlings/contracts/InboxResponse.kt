/*
 * Defines the serializable inbox payload; recentPartial and taskPartial use snake_case wire names,
 * and taskPartial and capped are the only keys that may be absent.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InboxResponse(
    val items: List<InboxItem>,
    val recent: List<InboxRecentEntry>,
    val partial: List<InboxSource>,
    @SerialName("recent_partial") val recentPartial: List<String>,
    @SerialName("task_partial") val taskPartial: List<String>? = null,
    // Optional: null when absent from the payload.
    val capped: List<InboxSource>? = null,
)
