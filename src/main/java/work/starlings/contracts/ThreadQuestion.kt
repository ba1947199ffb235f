/*
 * Serializable question that pairs a ThreadQuestionMode with its list of options.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class ThreadQuestion(
    val mode: ThreadQuestionMode,
    val options: List<ThreadQuestionOption>,
)
