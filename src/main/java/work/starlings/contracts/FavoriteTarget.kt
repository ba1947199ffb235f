/*
 * Serializable favorite reference that pairs a typed kind with its target_ref string.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteTarget(
    val kind: FavoriteTargetKind,
    @SerialName("target_ref")
    val targetRef: String,
)
