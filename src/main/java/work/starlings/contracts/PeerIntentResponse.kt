package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The current intent, or null when there is none. */
@Serializable
data class PeerIntentResponse(
    val intent: PeerIntent? = null,
    @SerialName("intent_until") val intentUntil: Long? = null,
)
