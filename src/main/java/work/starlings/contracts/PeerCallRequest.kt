/*
 * Serializable request whose one email field is serialized under the key peer_email.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PeerCallRequest(
    @SerialName("peer_email") val peerEmail: String,
)
