/*
 * Serializable record of one stored favorite, with every field kept as a plain string.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteRow(
    val kind: String,
    @SerialName("target_ref")
    val targetRef: String,
    @SerialName("created_at")
    val createdAt: String,
)
