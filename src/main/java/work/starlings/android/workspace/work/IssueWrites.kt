package work.starlings.android.workspace.work

import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueUpdate
import work.starlings.contracts.CrmIssueUpdateStateReason
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmTeamMember

/**
 * The write payloads issue editing sends, as pure functions.
 */
object IssueWrites {
    /**
     * The update that moves an issue to the state in [change], with its reason when one is given.
     */
    fun stateChange(change: IssueStateChange, issue: CrmIssueWire, projectId: String?): CrmIssueUpdate = CrmIssueUpdate(
        owner = issue.owner,
        repo = issue.repo,
        number = issue.number,
        projectId = projectId,
        state = CrmIssueState(change.state),
        stateReason = change.reason?.let { CrmIssueUpdateStateReason(it) },
    )

    /**
     * The update that assigns [member] by their GitHub login, or null when they have none.
     */
    fun assignment(issue: CrmIssueWire, member: CrmTeamMember): CrmIssueUpdate? = member.githubLogin
        ?.takeIf { it.isNotEmpty() }
        ?.let { login ->
            CrmIssueUpdate(owner = issue.owner, repo = issue.repo, number = issue.number, assignees = listOf(login))
        }

    /**
     * The people worth offering, agents ranked below humans, then by name. Members without a
     * GitHub login are left out when [needsGithub].
     */
    fun assignableTeam(team: List<CrmTeamMember>, me: String?, meLabel: String, needsGithub: Boolean): List<CrmTeamMember> {
        // Both sides of the email match are trimmed and lower-cased. A null or blank caller skips
        // the self lookup.
        val mine = me?.trim()?.lowercase().orEmpty()
        // Filtering happens before the self lookup, so with needsGithub a caller without a login
        // is neither found nor relabelled. False sorts first, so humans lead.
        val members = team
            .filter { !needsGithub || !it.githubLogin.isNullOrEmpty() }
            .sortedWith(compareBy<CrmTeamMember> { it.kind?.value == "agent" }.thenBy { it.name.lowercase() })
        // Only the first email match is promoted. It is removed by identity, so other members are
        // kept even when they hold equal data.
        val self = mine.takeIf { it.isNotEmpty() }?.let { email ->
            members.firstOrNull { it.email?.trim()?.lowercase() == email }
        } ?: return members
        // The member matching the caller's email goes first, relabelled as meLabel.
        return listOf(self.copy(name = meLabel)) + members.filter { it !== self }
    }
}
