/*
 * Serializable data pairing an id, a Long serialized as "changed_at", a ThreadMessageChangeChange,
 * a summary string and a ThreadMessageChangeActor.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ThreadMessageChange(
    val id: String,
    @SerialName("changed_at")
    val changedAt: Long,
    val change: ThreadMessageChangeChange,
    val summary: String,
    val actor: ThreadMessageChangeActor
)
