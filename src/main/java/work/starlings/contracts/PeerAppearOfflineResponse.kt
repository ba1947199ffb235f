/*
 * Serializable response body holding one boolean flag named invisible.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class PeerAppearOfflineResponse(val invisible: Boolean)
