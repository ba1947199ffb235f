package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Shape data for one agent's avatar. */
@Serializable
data class AgentAvatarIdentityWire(
    val seed: String,
    val color: String,
    val shape: String,
    @SerialName("body_path") val bodyPath: String,
    @SerialName("eyes_path") val eyesPath: String,
)
