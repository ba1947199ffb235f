package work.starlings.android.workspace.work

import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CancellationException
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectsResponseFacets
import work.starlings.contracts.SubjectStateResponseWire
import work.starlings.contracts.WorkPreferencesUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class WorkStore {

    /** Saves the Sales preference, applies the returned state, then reloads
     *  the subjects. */
    suspend fun setSalesEnabled(enabled: Boolean) {
        val state =
            client.call(
                WorkRoutes
                    .setWorkPreferences(WorkPreferencesUpdate(enabled), "Couldn’t change Sales"),
            )
        applyState(state)
        loadSubjects()
    }

    private fun applyState(state: SubjectStateResponseWire) {
        subjectState = state
        // Rows are keyed by kind and id.
        states =
            SubjectStates(
                state.salesEnabled,
                state.hiddenKinds?.map { it.value },
                state.states.associateBy { SubjectState.key(it.kind, it.id) },
                true,
            )
    }

    private suspend fun loadSubjects() {
        // Captured before the calls suspend, so results can be checked against the query still
        // current afterwards.
        val q = query
        try {
            val project =
                client.call(
                    WorkRoutes
                        .subjects(CrmSubjectKind.PROJECT, q, "open"),
                )
            val event =
                client.call(
                    WorkRoutes
                        .subjects(CrmSubjectKind.EVENT, q, null),
                )
            // A newer query has taken over; its own load will apply the results.
            if (q != query) return
            // Projects and events are applied together, only after both calls succeed.
            projects = project.subjects
            projectsHasMore = project.hasMore
            events = event.subjects
            eventsHasMore = event.hasMore
            // Leads load only while Sales is visible.
            if (salesVisible) {
                val leads = client.call(WorkRoutes.subjects(CrmSubjectKind.LEAD, q, "open"))
                if (q != query) return
                this.leads = leads.subjects
                leadsHasMore = leads.hasMore
            }
            // Cleared only when every subject call in this load succeeded.
            subjectsError = null
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled load stops its coroutine instead of being
            // shown as a subjects error.
            if (e is CancellationException) throw e
            subjectsError = e.workMessage()
        }
        // Runs even when a subject call failed. A stale query returns earlier and leaves the
        // partners to the newer load.
        loadPartners(q)
    }

    /** The organization scope the partner list is loaded with. */
    var organizationFilter: OrganizationFilter
        get() = organizationFilterState.value
        set(value) {
            organizationFilterState.value = value
        }

    private val organizationFacetsState = mutableStateOf(CrmSubjectsResponseFacets())
    private fun setOrganizationFacets(facets: CrmSubjectsResponseFacets) {
        organizationFacetsState.value = facets
    }

    /** The facets of the last partner load that still matched the current
     *  query and filter. */
    val organizationFacets: CrmSubjectsResponseFacets
        get() = organizationFacetsState.value

    /** Commits a scope and reloads the partners from the API with it. */
    fun applyOrganizationFilter(next: OrganizationFilter) {
        // An equal filter triggers no reload.
        if (next == organizationFilter) return
        organizationFilter = next
        scope.launch { loadPartners(query) }
    }

    private suspend fun loadPartners(q: String) {
        // Captured with the query, so a response is dropped if either changed while the call was
        // in flight.
        val filter = organizationFilter
        // A failed load leaves the partner list as it was.
        runCatching {
            client.call(
                WorkExtraRoutes.organizationList(
                    filter.query(CrmSubjectKind.ORGANIZATION, q),
                    filter.snapshotTag,
                ),
            )
        }.onSuccess { response ->
            if (q == query && filter == organizationFilter) {
                partners = response.subjects
                partnersHasMore = response.hasMore
                // A response without facets keeps the previous facets.
                response.facets?.let { setOrganizationFacets(it) }
            }
        }
    }

    companion object

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var query = ""

    private val facets = mutableMapOf<String, IssueFacets>()

    private val organizationFilterState = mutableStateOf(OrganizationFilter())

    suspend fun loadTeam() {
        // The team loads once. An empty result or a failure leaves it empty, so the next call
        // tries again.
        if (team.isNotEmpty()) return
        try {
            val resp = client.call(WorkRoutes.team)
            team = resp.members
            teamError = null
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            teamError = e.workMessage()
        }
    }
}
