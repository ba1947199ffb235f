/*
 * Describes one submitted form, with its answers grouped by section, for kotlinx serialization.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The submittedAt field is read from and written to the submitted_at key.
 */
@Serializable
data class FormSubmission(
    val id: String,
    val form: String,
    val title: String,
    @SerialName("submitted_at")
    val submittedAt: String,
    val sections: List<FormAnswerSection>,
)
