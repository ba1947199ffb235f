/*
 * Carries only a list of option ids, serialized under the JSON key option_ids.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThreadQuestionAnswerRequest(
    @SerialName("option_ids")
    val optionIds: List<String>,
)
