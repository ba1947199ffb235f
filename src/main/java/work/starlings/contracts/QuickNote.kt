/*
 * Serializable quick-note record; its timestamps stay plain strings under the snake_case keys
 * created_at and updated_at.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Context and promotion default to null, so decoding accepts input that lacks either key.
 */
@Serializable
public data class QuickNote(
    public val id: String,
    public val body: String,
    public val source: QuickNoteSource,
    public val context: QuickNoteContext? = null,
    public val state: QuickNoteState,
    public val promotion: QuickNotePromotion? = null,
    @SerialName("created_at") public val createdAt: String,
    @SerialName("updated_at") public val updatedAt: String,
)
