/*
 * Serializable request line holding speaker and text; the at_ms millisecond value defaults to
 * Patch.Omit when not supplied.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveReaderRequestLinesItem(
    val speaker: String,
    val text: String,
    @SerialName("at_ms") val atMs: Patch<Long> = Patch.Omit,
)
