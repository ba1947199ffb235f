package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * With no expiry given, this still encodes as {"until":null} rather than {}.
 */
@Serializable
data class ThreadMuteRequest(
    // Always sent, so a null value explicitly clears the mute expiry
    @EncodeDefault val until: Long? = null
)
