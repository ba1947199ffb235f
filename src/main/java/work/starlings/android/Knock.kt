package work.starlings.android

import kotlinx.serialization.Serializable

/** Knock request state: its id, the lobby token, status and queue position. */
@Serializable
data class Knock(
    val requestId: String,
    val lobbyToken: String,
    val status: String,
    val waitingCount: Int = 0,
)
