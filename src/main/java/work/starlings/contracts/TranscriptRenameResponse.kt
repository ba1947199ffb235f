/*
 * Serializable result that carries a single Long count in the JSON field "renamed".
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptRenameResponse(val renamed: Long)
