/*
 * Serializable request carrying an excerpt and optional titles, named known_titles when serialized
 * and defaulting to null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TaskCandidateRequest(
    val excerpt: String,
    @SerialName("known_titles") val knownTitles: List<String>? = null
)
