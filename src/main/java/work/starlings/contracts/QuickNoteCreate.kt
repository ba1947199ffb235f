/*
 * Serializable payload where only body is required; the rest default to null or Patch.Omit, and
 * capturedAt serializes as captured_at.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuickNoteCreate(
    val body: String,
    val source: QuickNoteSource? = null,
    val context: Patch<QuickNoteContext> = Patch.Omit,
    val id: String? = null,
    @SerialName("captured_at") val capturedAt: Long? = null,
)
