/*
 * Serializable reply with two required booleans, ok and dismissed, which are reported separately.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class UntriagedTouchDismissResponse(
    val ok: Boolean,
    val dismissed: Boolean
)
