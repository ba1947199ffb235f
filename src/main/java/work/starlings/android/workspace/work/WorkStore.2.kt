package work.starlings.android.workspace.work

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import work.starlings.android.Account
import work.starlings.android.OwnerAccount
import work.starlings.android.WorkPlan
import work.starlings.android.api.SubjectRoutes
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.HapticPulse
import work.starlings.contracts.CoreMergeResponseData
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmMyTaskWire
import work.starlings.contracts.CrmOrganizationUpdate
import work.starlings.contracts.CrmRecentlyClosedItemWire
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.CrmTeamMember
import work.starlings.contracts.CrmUnownedSubject
import work.starlings.contracts.InboxResponse

/**
 * Compose-observed state for the work screens. Most setters are private, so only this class
 * changes them; inbox is the exception and can be set from within the module.
 */
class WorkStore(private val account: OwnerAccount) {
    /**
     * Null whenever the account is not signed in.
     */
    val selfEmail: String?
        get() = (account.account.value as? Account.SignedIn)?.email

    // An explicit hidden-kinds list wins over the sales flag.
    val salesVisible: Boolean
        get() = states.hiddenKinds?.let { "lead" !in it } ?: states.salesEnabled

    var tasks by mutableStateOf<List<CrmMyTaskWire>>(emptyList())
        private set
    var issues by mutableStateOf<List<CrmIssueWire>>(emptyList())
        private set
    var githubLogin by mutableStateOf("")
        private set
    var unownedTasks by mutableStateOf<List<CrmMyTaskWire>>(emptyList())
        private set
    var unownedIssues by mutableStateOf<List<CrmIssueWire>>(emptyList())
        private set
    var unownedError by mutableStateOf("")
        private set
    var unownedIssueSubjects by mutableStateOf<Map<String, CrmUnownedSubject>>(emptyMap())
        private set
    var recentlyClosed by mutableStateOf<List<CrmRecentlyClosedItemWire>>(emptyList())
        private set
    var recentlyClosedError by mutableStateOf("")
        private set
    var projects by mutableStateOf<List<CrmSubjectWire>>(emptyList())
        private set
    var projectsHasMore by mutableStateOf(false)
        private set
    var leads by mutableStateOf<List<CrmSubjectWire>>(emptyList())
        private set
    var leadsHasMore by mutableStateOf(false)
        private set
    var events by mutableStateOf<List<CrmSubjectWire>>(emptyList())
        private set
    var eventsHasMore by mutableStateOf(false)
        private set
    /**
     * When hiddenKinds is set, it decides salesVisible instead of salesEnabled.
     */
    var states by mutableStateOf(SubjectStates())
        private set
    var partners by mutableStateOf<List<CrmSubjectWire>>(emptyList())
        private set
    var partnersHasMore by mutableStateOf(false)
        private set
    var team by mutableStateOf<List<CrmTeamMember>>(emptyList())
        private set
    var inbox by mutableStateOf(InboxResponse())
        internal set
    suspend fun mergeCandidates(query: String, own: String): List<Pair<String, String>> =
        ContactMerge.candidates(client.call(WorkExtraRoutes.contactSearch(query)).contacts, own)
    suspend fun updateOrganization(id: String, update: CrmOrganizationUpdate): CrmSubjectDetailWire =
        client.call(SubjectRoutes.updateOrganization(id, update)).subject
    /**
     * The surviving organization is listed first, then the duplicate; swapping the arguments
     * reverses the merge.
     */
    suspend fun mergeOrganizations(into: String, duplicate: String): CoreMergeResponseData =
        client.call(SubjectRoutes.mergeOrganizations(listOf(into, duplicate))).data
    suspend fun deleteOrganization(id: String) { client.call(SubjectRoutes.deleteOrganization(id)) }
    /**
     * Drops the entry whose id equals own, so an organization is never offered as a merge target
     * for itself.
     */
    suspend fun organizationMergeCandidates(query: String, own: String): List<Pair<String, String>> =
        searchOrganizations(query).filterNot { it.first == own }
    /**
     * Reads without suspending and returns null when there is no snapshot. It uses the same route
     * and arguments as partner below.
     */
    fun partnerSnapshot(id: String): CrmSubjectDetailWire? = client.snapshot(WorkRoutes.subjectDetail(CrmSubjectKind.ORGANIZATION, id, true))?.value?.subject
    suspend fun partner(id: String): CrmSubjectDetailWire = client.call(WorkRoutes.subjectDetail(CrmSubjectKind.ORGANIZATION, id, true)).subject
    var inboxError by mutableStateOf("")
        private set
    var teamError by mutableStateOf("")
        private set
    var isLoading by mutableStateOf("" == "")
        private set
    var mineAnswered by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf("")
    val haptic = HapticPulse()
    var refreshFailure by mutableStateOf("")
        private set
    var subjectsError by mutableStateOf("")
        private set
    /**
     * Ids of tasks currently being completed. Both plans leave these tasks out so they disappear
     * before the list is refreshed.
     */
    private var completing by mutableStateOf<Set<String>>(emptySet())
    /**
     * Only tasks are filtered by completing; issues are passed through as they are.
     */
    fun minePlan(query: String, now: Long = System.currentTimeMillis()): WorkPlan<MineItem> =
        MineWork.plan(tasks.filterNot { it.id in completing }, issues, query, now, zone)

    fun unownedPlan(query: String, now: Long = System.currentTimeMillis()): WorkPlan<MineItem> =
        MineWork.plan(unownedTasks.filterNot { it.id in completing }, unownedIssues, query, now, zone)

    companion object
}
