/*
 * Serializable payload pairing a thread message with an accepted flag.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ThreadQuestionAnswerResponse(
    val message: ThreadMessageWire,
    val accepted: Boolean,
)
