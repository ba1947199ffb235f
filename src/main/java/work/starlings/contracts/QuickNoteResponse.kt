/*
 * Serializable wrapper that nests a single QuickNote under the JSON key note.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class QuickNoteResponse(val note: QuickNote)
