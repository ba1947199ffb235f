/*
 * Serializable body whose email list is encoded under the key "peer_emails" via @SerialName.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThreadGroupOpenRequest(@SerialName("peer_emails") val peerEmails: List<String>)
