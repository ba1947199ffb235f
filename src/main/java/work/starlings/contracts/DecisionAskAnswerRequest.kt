package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Answer body. */
@Serializable
public data class DecisionAskAnswerRequest(
    /** The answer to this question. */
    val answer: String,
    /** Optional note; left out of the output while it is [Patch.Omit]. */
    val note: Patch<String> = Patch.Omit,
)
