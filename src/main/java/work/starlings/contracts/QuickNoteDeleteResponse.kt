/*
 * Serializable response body holding only a single ok boolean flag.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class QuickNoteDeleteResponse(
    val ok: Boolean,
)
