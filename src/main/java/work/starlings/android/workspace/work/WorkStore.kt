package work.starlings.android.workspace.work

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import work.starlings.android.OwnerAccount
import work.starlings.android.api.StarlingsClient
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.ui.HapticPulse
import work.starlings.android.workspace.docs.DocsData
import work.starlings.android.workspace.team.TeamMedia
import work.starlings.contracts.CoreMergeResponseData
import work.starlings.contracts.CrmContactCreate
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmContactOptionsResponse
import work.starlings.contracts.CrmContactUpdate
import work.starlings.contracts.IssueImageResponse

/**
 * Holds the work screens' state for one account. Fields held in mutableStateOf recompose their
 * readers whenever they are reassigned.
 */
class WorkStore(
    private val account: OwnerAccount,
    private val scope: CoroutineScope,
) {
    /**
     * Built on first access with its own TeamMedia, separate from [media]. The email lambda reads
     * the session each time it runs, so it gives null whenever no credentials are present.
     */
    internal val docs by lazy {
        DocsData(account.client, account.snapshots, TeamMedia(account)) {
            account.session.credentials()?.email
        }
    }
    private val media by lazy { TeamMedia(account) }

    /** Bumped after every contact write, so contact lists know to reload. */
    var contactsRevision by mutableStateOf(0)
        /**
         * Only the contact writes in this class change the revision, and each one bumps it only
         * after the server call succeeds.
         */
        private set
    private var tasks by mutableStateOf<List<CoreMember.IssueContribution>>(emptyList())
    private var issues by mutableStateOf<List<WorkIssue>>(emptyList())
    private var githubLogin by mutableStateOf<String?>(null)
    private var unownedTasks by mutableStateOf<List<CoreMember.IssueContribution>>(emptyList())
    private var unownedIssues by mutableStateOf<List<WorkIssue>>(emptyList())
    private var unownedError by mutableStateOf<String?>(null)
    private var unownedIssueSubjects by mutableStateOf<Map<String, WorkIssueSubject>>(emptyMap())
    private var recentlyClosed by mutableStateOf<List<WorkIssue>>(emptyList())
    private var recentlyClosedError by mutableStateOf<String?>(null)
    private var projects by mutableStateOf<List<CoreMember.SubjectSummary>>(emptyList())
    private var projectsHasMore by mutableStateOf(false)
    private var leads by mutableStateOf<List<CoreMember.SubjectSummary>>(emptyList())
    private var leadsHasMore by mutableStateOf(false)
    private var events by mutableStateOf<List<WorkCalendarEvent>>(emptyList())
    private var eventsHasMore by mutableStateOf(false)
    private var states by mutableStateOf(SubjectStates())
    private var partners by mutableStateOf<List<CoreMember.SubjectSummary>>(emptyList())
    private var partnersHasMore by mutableStateOf(false)
    private var team by mutableStateOf<List<TeamMember>>(emptyList())
    private var inbox by mutableStateOf<CoreMember?>(null)
    private var inboxError by mutableStateOf<String?>(null)
    private var teamError by mutableStateOf<String?>(null)
    private var isLoading by mutableStateOf(false)
    private var mineAnswered by mutableStateOf(false)
    private var errorMessage by mutableStateOf<String?>(null)
    private val haptic = HapticPulse()
    private var refreshFailure by mutableStateOf<String?>(null)
    private var subjectsError by mutableStateOf<String?>(null)
    var completing by mutableStateOf(setOf<String>())

    /**
     * Plain fields rather than snapshot state, so changing them never triggers recomposition.
     */
    private var query = ""
    var sendingNotes by mutableStateOf<List<IssueNoteDraft>>(emptyList())
    private var searchJob: Job? = null

    /**
     * A plain map, not snapshot state: adding or replacing facets does not by itself refresh
     * anything that reads them.
     */
    private val facets = mutableMapOf<String, IssueFacets>()
    private var subjectState by mutableStateOf<SubjectState?>(null)

    internal val owner: OwnerAccount
        get() = account
    internal val client: StarlingsClient
        get() = account.client
    /**
     * Read on every access, so a change to the device time zone applies without rebuilding the
     * store.
     */
    private val zone: ZoneId
        get() = ZoneId.systemDefault()

    var organizationFilter by mutableStateOf(OrganizationFilter())

    var organizationFacets by mutableStateOf<OrganizationFilterFacets?>(null)

    /**
     * Returns the URL the server reports for the upload. Failures propagate to the caller, unlike
     * [contactOptions].
     */
    suspend fun uploadIssueImage(data: ByteArray, contentType: String): String =
        media.upload(WorkExtraRoutes.uploadIssueImage(), IssueImageResponse.serializer(), data, contentType).url

    /** The dictionaries the contact form picks from. `null` on an error. */
    suspend fun contactOptions(): CrmContactOptionsResponse? =
        runCatching { client.call(WorkExtraRoutes.contactOptions()) }.getOrNull()

    /** Saves one contact; returns what the server keeps. */
    suspend fun updateContact(id: String, update: CrmContactUpdate): CrmContactDetail =
        client.call(WorkExtraRoutes.updateContact(id, update)).contact.also { contactsRevision += 1 }

    /** Creates a contact; returns what the server keeps. */
    suspend fun createContact(create: CrmContactCreate): CrmContactDetail =
        client.call(WorkExtraRoutes.createContact(create)).contact.also { contactsRevision += 1 }

    /** Deletes one contact. */
    suspend fun deleteContact(id: String) {
        // Runs only after the call returns, so a delete that throws leaves the revision unchanged
        // and lists do not reload.
        client.call(WorkExtraRoutes.deleteContact(id))
        contactsRevision += 1
    }

    /** Merges into [into] what stood under [duplicate]. */
    suspend fun mergeContacts(into: String, duplicate: String): CoreMergeResponseData =
        client.call(WorkExtraRoutes.mergeContacts(listOf(into, duplicate))).data.also { contactsRevision += 1 }

    companion object {
        const val OPEN = "open"
    }
}
