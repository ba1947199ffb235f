package work.starlings.contracts

import kotlinx.serialization.Serializable

/** One selectable option on an ask. */
@Serializable
public data class DecisionAskOption(
    val key: String,
    val label: String,
)
