package work.starlings.contracts

import kotlinx.serialization.Serializable

/** team — CrmTeamMember 목록. */
@Serializable
public data class CrmTeamResponse(
    val members: List<CrmTeamMember>,
)
