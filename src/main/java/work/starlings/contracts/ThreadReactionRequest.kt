/*
 * Serializable wrapper around one emoji string, encoded as a one-field object.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ThreadReactionRequest(
    val emoji: String,
)
