/*
 * Request body that names one peer by email, sent under the key peer_email.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PeerRingRequest(
    @SerialName("peer_email") val peerEmail: String,
)
