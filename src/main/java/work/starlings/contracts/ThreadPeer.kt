/*
 * Serializable peer record where only email is required; name and kind default to null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ThreadPeer(
    val email: String,
    val name: String? = null,
    val kind: PeerKindValue? = null,
)
