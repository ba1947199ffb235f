/*
 * A serializable wrapper that puts a list of QuickNote items under the "notes" key.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class QuickNotesResponse(
    val notes: List<QuickNote>,
)
