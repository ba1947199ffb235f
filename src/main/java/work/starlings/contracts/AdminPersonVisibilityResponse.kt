/*
 * Pairs an email with a hidden flag, serializable through kotlinx.serialization.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class AdminPersonVisibilityResponse(
    val email: String,
    val hidden: Boolean,
)
