/*
 * Reads the do-not-disturb end time from the key dnd_until; a missing key yields null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PeerDoNotDisturbResponse(
    @SerialName("dnd_until") val dndUntil: Long? = null
)
