/*
 * Serializable request body that carries a do-not-disturb end time, or null.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is an experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PeerDoNotDisturbRequest(
    // Always written, even when null, so the server can clear the setting
    @EncodeDefault val until: Long? = null
)
