/*
 * Serializable admit-or-deny decision for a lobby request; on_behalf_of defaults to Patch.Omit
 * when not given.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LobbyDecisionRequest(
    val admit: Boolean,
    @SerialName("on_behalf_of")
    val onBehalfOf: Patch<String> = Patch.Omit,
)
