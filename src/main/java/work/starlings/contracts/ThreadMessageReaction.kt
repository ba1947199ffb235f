package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One emoji reaction on a message.
 *
 * @property emoji The emoji character.
 * @property count Total count.
 * @property isMine `true` when the viewer is among reactors.
 * @property reactors The reactors.
 */
@Serializable
public data class ThreadMessageReaction(
    val emoji: String,
    val count: Long,
    @SerialName("is_mine")
    val isMine: Boolean,
    val reactors: List<String>,
)
