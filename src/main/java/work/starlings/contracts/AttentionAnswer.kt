package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Chosen option ids and their labels, optional custom text and note, and who
// answered and when.
@Serializable
data class AttentionAnswer(
    @SerialName("option_ids") val optionIds: List<String>,
    @SerialName("option_labels") val optionLabels: List<String>,
    @SerialName("custom_text") val customText: String? = null,
    val note: String? = null,
    @SerialName("answered_by_email") val answeredByEmail: String,
    @SerialName("answered_at") val answeredAt: String
)
