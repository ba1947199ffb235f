/*
 * Serializable request body holding one boolean flag named invisible.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class PeerAppearOfflineRequest(val invisible: Boolean)
