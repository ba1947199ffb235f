/*
 * Serializable promotion record holding a kind, an id, and a time string that is read and written
 * under the JSON key promoted_at.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuickNotePromotion(
    val kind: QuickNotePromotionKind,
    val id: String,
    @SerialName("promoted_at") val promotedAt: String,
)
