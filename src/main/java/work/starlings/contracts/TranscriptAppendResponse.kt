/*
 * Serializable response carrying one Long accepted value, required when decoding.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptAppendResponse(
    val accepted: Long,
)
