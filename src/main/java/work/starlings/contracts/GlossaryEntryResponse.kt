/*
 * Wraps a single GlossaryEntry as a serializable response body.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * With kotlinx defaults, the entry serializes under the key "entry".
 */
@Serializable
data class GlossaryEntryResponse(
    val entry: GlossaryEntry,
)
