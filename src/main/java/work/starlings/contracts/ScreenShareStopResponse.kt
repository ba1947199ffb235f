package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Response to stopping a screen share. */
@Serializable
data class ScreenShareStopResponse(
    val stopped: Long,
)
