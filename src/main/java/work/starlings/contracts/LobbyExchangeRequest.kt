/*
 * Serializable request carrying a single lobby token, serialized under the name lobby_token.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class LobbyExchangeRequest(
    @SerialName("lobby_token") val lobbyToken: String,
)
