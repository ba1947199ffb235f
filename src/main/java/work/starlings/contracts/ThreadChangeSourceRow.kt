/*
 * Serializable record of one thread change, carrying the change itself, a summary text, the acting
 * user and the owning thread.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties are read from snake_case JSON keys through SerialName.
 */
@Serializable
public data class ThreadChangeSourceRow(
    val id: String,
    @SerialName("changed_at")
    public val changedAt: Long,
    public val change: ThreadChangeSourceRowChange,
    public val summary: String,
    val actor: ThreadChangeSourceRowActor,
    @SerialName("thread_id")
    public val threadId: String,
)
