/*
 * A serializable payload that carries only a note body for an update.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class QuickNoteUpdate(
    val body: String,
)
