/*
 * Serializable record of one form submission: createdAt is read from and written to the key
 * created_at, and lead falls back to null when the key is missing.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InboxFormSubmission(
    val id: String,
    val form: String,
    val title: String,
    @SerialName(value = "created_at")
    val createdAt: String,
    val name: String,
    val email: String,
    val organization: String,
    val summary: String,
    val lead: InboxSubjectRef? = null,
)
