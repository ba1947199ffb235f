package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Structured inbox interest submission.
 */
@Serializable
data class InboxInterestSubmission(
    val id: String,
    @SerialName("created_at") val createdAt: String,
    val name: String,
    val email: String,
    val company: String,
    val role: String,
    @SerialName("company_size") val companySize: String,
    @SerialName("team_size") val teamSize: String,
    val agents: String,
    val deployment: String,
    val reason: String,
    val timeline: String,
    val parts: List<String>,
    val missing: String? = null,
    @SerialName("org_kind") val orgKind: String? = null,
    val lane: String? = null,
    val lead: InboxSubjectRef? = null,
)
