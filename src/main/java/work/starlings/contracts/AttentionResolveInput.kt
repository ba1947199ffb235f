package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Answers or dismisses an attention request: the action and the chosen option ids (empty unless answering). */
@Serializable
data class AttentionResolveInput(
    val action: AttentionResolveInputAction,
    @SerialName("option_ids") val optionIds: List<String> = emptyList(),
)
