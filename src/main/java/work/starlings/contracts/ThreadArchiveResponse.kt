/*
 * Holds an archive result: an ok flag and archived_at, which is null when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThreadArchiveResponse(
    val ok: Boolean,
    @SerialName("archived_at")
    val archivedAt: Long? = null,
)
