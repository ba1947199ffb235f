/*
 * Serializable handoff record whose doneWhen field is written and read as done_when.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThreadHandoff(
    @SerialName("done_when") val doneWhen: String,
    val deliverable: String,
)
