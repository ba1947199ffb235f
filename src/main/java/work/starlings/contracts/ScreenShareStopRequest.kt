package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Request body for stopping a screen share. */
@Serializable
data class ScreenShareStopRequest(
    val identity: String,
)
