package work.starlings.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serializable body carrying the lobby token. */
@Serializable
data class ExchangeBody(
    @SerialName("lobby_token")
    val lobbyToken: String,
)
