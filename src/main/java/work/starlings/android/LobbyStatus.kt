package work.starlings.android

import kotlinx.serialization.Serializable

/** A knock's polled status and, while waiting, how many are waiting. */
@Serializable
data class LobbyStatus(
    val status: String,
    val waitingCount: Int? = null,
)
