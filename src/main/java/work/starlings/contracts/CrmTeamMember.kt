/*
 * Serializable team member record in which id and name are required and other fields default to
 * null when absent.
 */
package work.starlings.contracts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrmTeamMember(
  val id: String,
  val name: String,
  val email: String? = null,
  @SerialName("github_login")
  val githubLogin: String? = null,
  val kind: CrmTeamMemberKind? = null,
)
