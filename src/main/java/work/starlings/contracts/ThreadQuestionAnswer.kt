/*
 * Holds a question message id plus the selected option ids and labels, serialized by
 * kotlinx.serialization under snake_case JSON keys.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThreadQuestionAnswer(
    @SerialName("question_message_id")
    val questionMessageId: String,
    @SerialName("option_ids")
    val optionIds: List<String>,
    @SerialName("option_labels")
    val optionLabels: List<String>,
)
