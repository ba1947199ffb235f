package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * The write side of intent. [intent] is always encoded, null included;
 * [until] is left out while it is [Patch.Omit].
 */
@Serializable
data class PeerIntentRequest(
    @EncodeDefault val intent: PeerIntent? = null,
    val until: Patch<Long> = Patch.Omit,
)
