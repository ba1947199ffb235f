/*
 * Serializable payload holding a timestamped peer list and an optional incoming ring.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When incoming_ring is absent from the input, the default makes it decode as null.
 */
@Serializable
data class PeersResponse(
    @SerialName("generated_at") val generatedAt: Long,
    val peers: List<PeerWire>,
    @SerialName("incoming_ring") val incomingRing: IncomingRing? = null,
)
