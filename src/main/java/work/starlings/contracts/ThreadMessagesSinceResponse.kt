/*
 * Serializable payload listing message changes for one thread, read and written under the
 * snake_case keys thread_id and has_more.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThreadMessagesSinceResponse(
    @SerialName("thread_id") val threadId: String,
    val changes: List<ThreadMessageChange>,
    @SerialName("has_more") val hasMore: Boolean
)
