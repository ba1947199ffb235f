package work.starlings.android.workspace.work

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.api.StarlingsClient
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmGoalsResponse
import work.starlings.contracts.CrmGithubReposResponse
import work.starlings.contracts.CrmIssueFacetsResponse
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmMyTaskWire
import work.starlings.contracts.CrmContactsResponse
import work.starlings.contracts.CrmRecentlyClosedItemWire
import work.starlings.contracts.CrmRecentlyClosedWorkResponse
import work.starlings.contracts.CrmTeamMember

class WorkStore internal constructor(internal val client: StarlingsClient, private val scope: CoroutineScope) {
    companion object

    /** Cached per repo, keyed by lower-cased "owner/repo". */
    private val facets = HashMap<String, IssueFacets>()

    /** Contacts matching [query] as (id, display name) pairs; a blank or missing name
     *  falls back to the email, then to the id. */
    suspend fun searchContacts(query: String): List<Pair<String, String>> =
        client.call<CrmContactsResponse>(WorkExtraRoutes.contactSearch(query)).contacts.map { c ->
            c.id to c.name.orEmpty().ifBlank { c.email ?: c.id }
        }

    /** Facets of the project's primary repo, or of its first repo when none is primary.
     *  [IssueFacets.NONE] when the repos can't be loaded or there are none. */
    suspend fun primaryFacets(projectId: String): IssueFacets {
        val repos = runCatching { client.call<CrmGithubReposResponse>(WorkExtraRoutes.projectRepos(projectId)).repos }
            .getOrNull() ?: return IssueFacets.NONE
        // An empty repo list falls through both lookups to NONE.
        val primary = repos.firstOrNull { it.isPrimary } ?: repos.firstOrNull() ?: return IssueFacets.NONE
        return issueFacets(primary.owner, primary.repo)
    }

    /**
     * Facets for one repo, cached after the first successful load; any failure yields
     * IssueFacets.NONE.
     */
    suspend fun issueFacets(owner: String, repo: String): IssueFacets {
        // Lower-casing means "Owner/Repo" and "owner/repo" share one cache entry, while the
        // request still uses the case given.
        val key = "${owner.lowercase()}/${repo.lowercase()}"
        facets[key]?.let { return it }
        val loaded = runCatching {
            IssueFacets.of(client.call<CrmIssueFacetsResponse>(WorkExtraRoutes.issueFacets(owner, repo)))
        }.getOrElse { return IssueFacets.NONE }
        facets[key] = loaded
        return loaded
    }

    /** Goals of a project. Best-effort: a failure yields an empty list. */
    suspend fun goals(projectId: String): List<CrmGoal> =
        runCatching { client.call<CrmGoalsResponse>(WorkExtraRoutes.goals(projectId, true)).goals }
            .getOrDefault(emptyList())

    /** Team members an issue can be assigned to, with the user shown as [meLabel]. */
    fun assignable(meLabel: String, needsGithub: Boolean = false): List<CrmTeamMember> =
        IssueWrites.assignableTeam(team, selfEmail, meLabel, needsGithub)

    /** Re-point an issue at someone; does nothing when no update is needed. */
    fun assignIssue(issue: CrmIssueWire, member: CrmTeamMember) {
        // A null update means the issue needs no change, so no request is sent.
        val update = IssueWrites.assignment(issue, member) ?: return
        act { client.call(WorkExtraRoutes.updateIssue(update)) }
    }

    /** Refresh the inbox after a question is resolved. */
    fun questionResolved() {
        scope.launch { refreshInbox() }
    }

    private suspend fun refreshRecentlyClosed() {
        // Failures other than cancellation are reported through recentlyClosedError.
        try {
            val r = client.call<CrmRecentlyClosedWorkResponse>(WorkRoutes.recentlyClosed)
            recentlyClosed = r.items
            // Clearing the error on success keeps an earlier failure message from staying next to
            // fresh items.
            recentlyClosedError = null
        } catch (e: Exception) {
            // Cancellation is rethrown so that cancelling the scope still stops the coroutine and
            // never shows up as an error message.
            if (e is CancellationException) throw e
            recentlyClosedError = workMessage(e)
        }
    }

    /** Reopens a recently closed item. */
    fun reopen(item: CrmRecentlyClosedItemWire) {
        scope.launch {
            client.call(WorkExtraRoutes.reopen(item))
            // Refreshes only after the reopen call returns; if that call throws, the list is not
            // refreshed.
            refreshRecentlyClosed()
        }
    }

    private fun applyMine(tasks: List<CrmMyTaskWire>, issues: List<CrmIssueWire>, login: String) {
        this.tasks = tasks
        this.issues = issues
        githubLogin = login
    }
}
