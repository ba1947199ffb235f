package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tasks and issues without an owner, plus which reads were partial, truncated or failed.
 */
@Serializable
public data class CrmUnownedWorkResponse(
    val tasks: List<CrmMyTaskWire>,
    val issues: List<CrmIssueWire>,
    @SerialName("issue_subjects") val issueSubjects: Map<String, CrmUnownedSubject>? = null,
    val partial: List<String>,
    val truncated: List<String>? = null,
    val failed: List<CrmReadFailure>? = null,
)
