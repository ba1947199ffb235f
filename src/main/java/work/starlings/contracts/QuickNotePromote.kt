/*
 * Serializable payload that pairs a promotion kind with a string id and carries no timestamp.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class QuickNotePromote(
    val kind: QuickNotePromotionKind,
    val id: String,
)
