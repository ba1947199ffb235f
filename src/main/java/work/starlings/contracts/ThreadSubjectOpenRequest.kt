/*
 * Serializable body pairing a required subject_id with a kind that defaults to null when omitted.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThreadSubjectOpenRequest(
    val kind: CrmSubjectKind? = null,
    @SerialName("subject_id") val subjectId: String,
)
