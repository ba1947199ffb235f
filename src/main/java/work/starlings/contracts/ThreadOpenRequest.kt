/*
 * Serializable request whose only field, the peer's email, is written under the key peer_email.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThreadOpenRequest(
    @SerialName("peer_email") val peerEmail: String,
)
