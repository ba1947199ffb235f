package work.starlings.contracts

import kotlinx.serialization.Serializable

/** Дочерний issue. */
@Serializable
data class CrmSubIssue(
    val number: Long,
    val title: String,
    val state: CrmIssueState,
    val url: String,
)
