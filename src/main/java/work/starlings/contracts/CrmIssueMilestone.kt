/*
 * Serializable milestone record: only title is required, and dueOn reads and writes the due_on
 * key.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class CrmIssueMilestone(
    val title: String,
    val number: Long? = null,
    val state: CrmIssueState? = null,
    @SerialName("due_on") val dueOn: String? = null,
)
