/*
 * Serializable reply with an ok flag; a missing muted_until key decodes to null.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThreadMuteResponse(
    val ok: Boolean,
    @SerialName("muted_until") val mutedUntil: Long? = null
)
