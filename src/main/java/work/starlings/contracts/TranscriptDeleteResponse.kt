package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Response body of a transcript delete: the number of removed entries. */
@Serializable
data class TranscriptDeleteResponse(val removed: Long)
