package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Aggregate sub-issue progress. */
@Serializable
public data class CrmIssueSubIssues(
    val total: Long,
    val completed: Long,
    @SerialName("percent_completed")
    val percentCompleted: Double,
)
