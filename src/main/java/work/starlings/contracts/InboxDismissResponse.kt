package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Result of dismissing an inbox item. All fields are required.
 */
@Serializable
data class InboxDismissResponse(
    val ok: Boolean,
    val key: String,
    val dismissed: Boolean,
)
