/*
 * Serializable response that wraps a single LobbyRequestResponse under the name request.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable data class LobbyDecisionResponse(val request: LobbyRequestResponse)
