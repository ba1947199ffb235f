package work.starlings.android.workspace.work

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.Account
import work.starlings.android.MineFilter
import work.starlings.android.OwnerAccount
import work.starlings.android.WorkPlan
import work.starlings.android.WorkStage
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.StarlingsClient
import work.starlings.android.api.SubjectRoutes
import work.starlings.android.api.TeamRoutes
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticPulse
import work.starlings.android.widgets.WidgetRefresh
import work.starlings.android.workspace.QuickNoteFiling
import work.starlings.android.workspace.docs.DocsCreateDocument
import work.starlings.android.workspace.docs.DocsData
import work.starlings.android.workspace.team.TeamMedia
import work.starlings.contracts.CalendarEventReply
import work.starlings.contracts.CoreMergeResponseData
import work.starlings.contracts.CrmContactCreate
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmContactOptionsResponse
import work.starlings.contracts.CrmContactUpdate
import work.starlings.contracts.CrmContactsQuery
import work.starlings.contracts.CrmContactsResponse
import work.starlings.contracts.CrmGithubReposResponse
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmGoalsResponse
import work.starlings.contracts.CrmIssueFacetsResponse
import work.starlings.contracts.CrmIssueUpdate
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmLeadCreate
import work.starlings.contracts.CrmLeadWin
import work.starlings.contracts.CrmLeadWinResponse
import work.starlings.contracts.CrmMyTaskWire
import work.starlings.contracts.CrmOrganizationUpdate
import work.starlings.contracts.CrmRecentlyClosedItemWire
import work.starlings.contracts.CrmRecentlyClosedWorkResponse
import work.starlings.contracts.CrmSubjectCreate
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.CrmSubjectsResponseFacets
import work.starlings.contracts.CrmTaskUpdate
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.CrmTeamMember
import work.starlings.contracts.CrmUnownedSubject
import work.starlings.contracts.DecisionAskOption
import work.starlings.contracts.InboxDecisionItem
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.InboxNoteItem
import work.starlings.contracts.InboxResponse
import work.starlings.contracts.InboxSalesItem
import work.starlings.contracts.InboxTaskItem
import work.starlings.contracts.IssueImageResponse
import work.starlings.contracts.KindNames
import work.starlings.contracts.MeetingFollowUpApproveResponseMail
import work.starlings.contracts.Patch
import work.starlings.contracts.Pipeline
import work.starlings.contracts.QuickNote
import work.starlings.contracts.QuickNotePromote
import work.starlings.contracts.QuickNotePromotionKind
import work.starlings.contracts.QuickNoteSource
import work.starlings.contracts.QuickNoteState
import work.starlings.contracts.SubjectStateResponseWire
import work.starlings.contracts.SubjectStateUpdate
import work.starlings.contracts.ThreadSummaryWire
import work.starlings.contracts.WorkPreferencesUpdate
import work.starlings.contracts.WorkPreferencesUpdateHiddenKindsItem
import work.starlings.android.workspace.work.act as runAct
import work.starlings.android.workspace.work.reopen as reopenItem
import work.starlings.android.workspace.work.respond as respondTo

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

    /**
     * Plain fields rather than snapshot state, so changing them never triggers recomposition.
     */
    private var query = ""
    private var searchJob: Job? = null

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
    var githubLogin by mutableStateOf<String?>(null)
        private set
    var unownedTasks by mutableStateOf<List<CrmMyTaskWire>>(emptyList())
        private set
    var unownedIssues by mutableStateOf<List<CrmIssueWire>>(emptyList())
        private set
    var unownedError by mutableStateOf<String?>(null)
        private set
    var unownedIssueSubjects by mutableStateOf<Map<String, CrmUnownedSubject>>(emptyMap())
        private set
    var recentlyClosed by mutableStateOf<List<CrmRecentlyClosedItemWire>>(emptyList())
        private set
    var recentlyClosedError by mutableStateOf<String?>(null)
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
    internal var states by mutableStateOf(SubjectStates())
        private set
    var partners by mutableStateOf<List<CrmSubjectWire>>(emptyList())
        private set
    var partnersHasMore by mutableStateOf(false)
        private set
    var team by mutableStateOf<List<CrmTeamMember>>(emptyList())
        private set
    var inbox by mutableStateOf<InboxResponse?>(null)
        internal set
    suspend fun mergeCandidates(query: String, own: String): List<Pair<String, String>> =
        ContactMerge.candidates(client.call(WorkExtraRoutes.contactSearch(query)).contacts, own)
    suspend fun updateOrganization(id: String, update: CrmOrganizationUpdate): CrmSubjectDetailWire =
        client.call(SubjectRoutes.updateOrganization(id, update)).subject.also { loadPartners(query) }
    /**
     * The surviving organization is listed first, then the duplicate; swapping the arguments
     * reverses the merge.
     */
    suspend fun mergeOrganizations(into: String, duplicate: String): CoreMergeResponseData =
        client.call(SubjectRoutes.mergeOrganizations(listOf(into, duplicate))).data.also { loadPartners(query) }
    suspend fun deleteOrganization(id: String) {
        client.call(SubjectRoutes.deleteOrganization(id))
        loadPartners(query)
    }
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
    var inboxError by mutableStateOf<String?>(null)
        private set
    var teamError by mutableStateOf<String?>(null)
        private set
    var isLoading by mutableStateOf("" == "")
        private set
    var mineAnswered by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
    val haptic = HapticPulse()
    var refreshFailure by mutableStateOf<String?>(null)
        private set
    var subjectsError by mutableStateOf<String?>(null)
        private set
    /**
     * Ids of tasks currently being completed. Both plans leave these tasks out so they disappear
     * before the list is refreshed.
     */
    private var completing by mutableStateOf<Set<String>>(emptySet())
    /**
     * Only tasks are filtered by completing; issues are passed through as they are.
     */
    internal fun minePlan(query: String, now: Long = System.currentTimeMillis()): WorkPlan<MineItem> =
        MineWork.plan(tasks.filterNot { it.id in completing }, issues, query, now, zone)

    internal fun unownedPlan(query: String, now: Long = System.currentTimeMillis()): WorkPlan<MineItem> =
        MineWork.plan(unownedTasks.filterNot { it.id in completing }, unownedIssues, query, now, zone)


    /** The Mine plan narrowed by [filter], evaluated in the local zone. */
    internal fun minePlan(
        query: String,
        filter: MineFilter,
        now: Long = System.currentTimeMillis()
    ): WorkPlan<MineItem> =
        minePlan(query, now).filtered(filter, now, zone)

    /** Projects, events and, when Sales is visible, leads. */
    fun getAllSubjects(): List<CrmSubjectWire> = projects + events + if (salesVisible) leads else emptyList()

    /** A task by id, looked up in the owned tasks first, then in the unowned ones. */
    fun findTask(id: String): CrmMyTaskWire? =
        tasks.firstOrNull { it.id == id } ?: unownedTasks.firstOrNull { it.id == id }

    /** The subject with this kind and id among the loaded subjects; otherwise a reference with an empty title. */
    fun subjectRef(kind: CrmSubjectKind, id: String): SubjectRef =
        (getAllSubjects() + leads)
            .firstOrNull { it.kind == kind && it.id == id }
            ?.let(SubjectRef::of)
            ?: SubjectRef(kind, id, "")

    /**
     * Fetches the subject's detail to fill in its title. Null when the fetch fails; cancellation is
     * rethrown.
     */
    suspend fun resolveTitle(subject: SubjectRef): SubjectRef? =
        try {
            val route = WorkRoutes.subjectDetail(subject.kind, subject.id, true)

            client.call(route)
                .subject
                .title
                .let { subject.copy(title = it) }
        } catch (e: Exception) {
            // Swallowing cancellation as null would let a cancelled caller carry on. Rethrowing it
            // keeps coroutine cancellation working.
            if (e is CancellationException) throw e
            null
        }

    /** Paints the cached snapshots right away, then [loadAll] replaces them with fresh data. */
    fun start() {
        // Cached data is applied synchronously before the network load is launched.
        paintSnapshots()
        scope.launch { loadAll(refresh = true) }
    }

    private fun paintSnapshots() {
        // A missing snapshot or value skips only that section.
        client.snapshot(WorkRoutes.mine)?.value?.let { cached ->
            applyMine(cached.tasks, cached.issues, cached.githubLogin)
        }
        client.snapshot(WorkRoutes.inbox)?.value?.let { inbox = it }

        client.snapshot(WorkRoutes.subjectState)?.value?.let(::applyState)
        client.snapshot(WorkRoutes.subjects(CrmSubjectKind.PROJECT, "", "open"))?.value?.let {
            projects = it.subjects
            projectsHasMore = it.hasMore
        }
        client.snapshot(WorkRoutes.subjects(CrmSubjectKind.EVENT, "", null))?.value?.let {
            events = it.subjects
            eventsHasMore = it.hasMore
        }

        client.snapshot(WorkRoutes.subjects(CrmSubjectKind.LEAD, "", "open"))?.value?.let {
            leads = it.subjects
            leadsHasMore = it.hasMore
        }
    }

    /** Re-run the subjects query after the search box settles; whitespace-only changes don't reload. */
    fun search(next: String) {
        if (next.trim() == query.trim()) {
            // The raw text is still stored, so the next comparison uses exactly what was typed.
            query = next

            return
        }

        query = next

        // Each keystroke cancels the pending search, so only text left unchanged for 250 ms
        // reaches loadSubjects.
        searchJob?.cancel()
        searchJob = scope.launch {
            delay(250)

            loadSubjects()
        }
    }

    /**
     * Loads mine, the subject state followed by the subjects, and the inbox in parallel, and waits for all
     * three. The loading flag is cleared even when a load fails.
     */
    suspend fun loadAll(refresh: Boolean) {
        isLoading = true
        try {
            // These run in the supervisor scope, so a failure in one does not cancel the others.
            // Awaiting rethrows that failure, and siblings not yet awaited keep running.
            val mine = scope.async { loadAllMine(refresh) }
            val subjects = scope.async {
                // Within this branch, loadSubjects starts only after loadState returns. The other
                // two loads run alongside.
                loadState()
                loadSubjects()
            }
            val inbox = scope.async { refreshInbox() }

            mine.await()

            subjects.await()
            inbox.await()
        } finally {
            isLoading = false
        }
    }

    suspend fun refreshMine() {
        try {
            val mine = client.call(WorkRoutes.mine)
            applyMine(mine.tasks, mine.issues, mine.githubLogin)
            // The error is cleared only after applyMine succeeds.
            refreshFailure = null
            // Keep the home-screen widget in step with the tasks the app just loaded.
            WidgetRefresh.now(account.appContext)
        } catch (e: Exception) {
            // Cancellation is rethrown so it stops the caller instead of being shown as a refresh
            // failure; the finally block still runs first.
            if (e is CancellationException) throw e
            refreshFailure = e.workMessage()
        } finally {
            // Mine counts as answered whether the fetch succeeded, failed or was cancelled.
            mineAnswered = true
        }
        // Recently closed work still refreshes when the mine fetch fails, because the catch above
        // swallows that failure.
        refreshRecentlyClosed()
        // The unowned pool's failure is recorded separately from the caller's own work.
        try {
            val unowned = client.call(WorkRoutes.unowned)
            unownedTasks = unowned.tasks
            unownedIssues = unowned.issues
            // A missing subject list is stored as empty rather than null.
            unownedIssueSubjects = unowned.issueSubjects.orEmpty()
            unownedError = null
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            unownedError = e.workMessage()
        }
    }

    suspend fun refreshInbox() {
        try {
            // The inbox is replaced only on success, so a failed fetch keeps the last list.
            inbox = client.call(WorkRoutes.inbox)
            inboxError = null
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            inboxError = e.workMessage()
        }
    }

    /**
     * Apply an inbox action optimistically: drop the row now and run [write] in the
     * background, restoring the previous inbox if the write fails.
     */
    private fun inboxWrite(
        dropping: String?,
        landed: Haptic,
        write: suspend () -> Unit,
    ) {
        // The snapshot is taken before the row is dropped, so a failed write restores the row
        // along with the rest of the inbox.
        val previous = inbox
        // A null key drops nothing, and a null inbox stays null.
        dropping?.let { key -> inbox = inbox?.let { WorkInbox.removing(it, key) } }

        scope.launch {
            try {
                write()
                // Play the requested haptic once the server has accepted the write.
                haptic.fire(landed)
            } catch (e: Exception) {
                // Rethrowing cancellation lets the coroutine stop without restoring the snapshot
                // or playing the failure haptic.
                if (e is CancellationException) throw e
                inbox = previous
                haptic.fire(Haptic.DESTRUCTIVE)
                // Reconcile with the server so rows settled by other writes meanwhile drop back
                // out; the error is set afterwards so the refresh does not clear it.
                runCatching { refreshInbox() }
                    .onFailure { if (it is CancellationException) throw it }
                inboxError = e.workMessage()
                return@launch
            }
            // Reconcile with the server only after the write has landed.
            runCatching { refreshInbox() }
                .onFailure { if (it is CancellationException) throw it }
        }
    }

    /**
     * Accept or reject a proposed task, clearing it from the inbox now.
     *
     * The write carries [TaskWrites.proposalDecision] for `accepted`.
     */
    fun decideProposal(
        item: InboxTaskItem,
        accepted: Boolean,
    ) {
        inboxWrite(
            dropping = item.key,
            landed = if (accepted) Haptic.SUCCESS else Haptic.DESTRUCTIVE,
        ) {
            // This is the only call here that can trigger a rollback, because refreshMine records
            // its own failures instead of throwing them.
            client.call(WorkRoutes.updateTask(item.task.id, TaskWrites.proposalDecision(accepted)))
            // Refresh the mine lists so they pick up the decided task.
            refreshMine()
        }
    }

    /** Answer a decision ask with [option] and an optional [note], clearing it from the inbox now. */
    fun answerDecision(
        item: InboxDecisionItem,
        option: DecisionAskOption,
        note: String?,
    ) {
        inboxWrite(dropping = item.key, landed = Haptic.SUCCESS) {
            client.call(WorkExtraRoutes.answerDecision(item.ask.id, option.key, note))
        }
    }

    /**
     * Accept or decline a calendar invitation, optimistic like every other answer here.
     */
    fun respond(
        item: InboxInvitationItem,
        reply: CalendarEventReply,
    ) {
        // Declining plays the destructive haptic; any other reply plays success.
        inboxWrite(
            dropping = item.key,
            landed = if (reply == CalendarEventReply.DECLINED) Haptic.DESTRUCTIVE else Haptic.SUCCESS,
        ) {
            respondTo(item, reply)
        }
    }

    /**
     * Add a forwarded event to the calendar, optimistic like every other answer here.
     */
    fun addForwarded(item: InboxForwardedItem) {
        inboxWrite(dropping = item.key, landed = Haptic.SUCCESS) {
            client.call(CalendarRoutes.addPending(item.event.id))
        }
    }

    /**
     * Discard a forwarded event, clearing it from the inbox now.
     */
    fun discardForwarded(item: InboxForwardedItem) {
        inboxWrite(dropping = item.key, landed = Haptic.DESTRUCTIVE) {
            client.call(CalendarRoutes.discardPending(item.event.id))
        }
    }

    /**
     * Dismiss the inbox item with [key], clearing it from the inbox now.
     */
    fun dismiss(key: String) {
        inboxWrite(dropping = key, landed = Haptic.DESTRUCTIVE) {
            // The inbox key itself is sent as the item's identifier.
            client.call(WorkExtraRoutes.setInboxItemDismissed(key, true))
        }
    }

    /**
     * Dismiss one sales item, clearing it from the inbox now.
     */
    fun dismissTouch(item: InboxSalesItem) {
        inboxWrite(dropping = item.key, landed = Haptic.DESTRUCTIVE) {
            client.call(WorkExtraRoutes.setSalesInboxDismissed(item.touch.id, true))
        }
    }

    // --- Follow-ups (inbox) -------------------------------------------------------

    fun dismissFollowUp(item: InboxFollowUpItem) = inboxWrite(item.key, Haptic.SUCCESS) {
        client.call(WorkExtraRoutes.dismissFollowUp(item))
    }

    /**
     * Approves a follow-up with the accepted and declined entries, then refreshes
     * the inbox and the user's own work in the background. Returns the mail part
     * of the approval response.
     */
    suspend fun approveFollowUp(
        item: InboxFollowUpItem,
        accept: List<String>,
        decline: List<String>,
    ): MeetingFollowUpApproveResponseMail {
        val response = client.call(WorkExtraRoutes.approveFollowUp(item, accept, decline))
        // The refresh runs only after the approve call returns, and is launched so the caller gets
        // the mail without waiting. If the call throws, nothing is refreshed.
        scope.launch {
            refreshInbox()
            refreshMine()
        }
        return response.mail
    }

    // --- Quick notes (local quick-capture) -------------------------------------------

    /** Notes created locally whose write is still in flight. */
    var sendingNotes: List<QuickNote> by mutableStateOf(emptyList())
        private set

    /**
     * Quick notes come from the inbox snapshot, preceded by the pins in
     * [sendingNotes] whose id the snapshot does not carry yet.
     */
    fun getQuickNotes(): List<QuickNote> {
        val fromInbox = inbox?.let(WorkInbox::notes).orEmpty().map { it.note }
        val inboxIds = fromInbox.map { it.id }.toSet()
        // Pins come first, but only those whose id the snapshot lacks, so a note is never shown
        // twice. With pins [a] and inbox [a, b], the result is [a, b], taken from the inbox.
        return sendingNotes.filter { it.id !in inboxIds } + fromInbox
    }

    fun createNote(body: String) {
        val trimmed = body.trim()
        // A blank or whitespace-only body creates nothing.
        if (trimmed.isEmpty()) return
        // Optimistic pin, shown until the write settles; the note's id is sent
        // along with the create call.
        val id = UUID.randomUUID().toString().lowercase()
        // The same millisecond stamps the pin's times and the event time sent with the create
        // call.
        val eventMs = System.currentTimeMillis()
        val now = Instant.ofEpochMilli(eventMs).toString()
        // The newest pin goes to the front.
        sendingNotes = listOf(
            QuickNote(id, trimmed, QuickNoteSource.WORK,
                state = QuickNoteState.OPEN, createdAt = now, updatedAt = now),
        ) + sendingNotes
        scope.launch {
            try {
                client.call(WorkExtraRoutes.createQuickNote(trimmed, id, eventMs))
                errorMessage = null
                haptic.fire(Haptic.SUCCESS)
                refreshInbox()
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still stops, instead of being turned
                // into an error message for the user.
                if (e is CancellationException) throw e
                errorMessage = workMessage(e)
            } finally {
                // The pin is dropped either way: a landed note shows through the
                // refreshed snapshot.
                sendingNotes = sendingNotes.filterNot { it.id == id }
            }
        }
    }

    /** Deletes a quick note, keyed by its inbox row when the snapshot carries it. */
    fun deleteNote(note: QuickNote) {
        // The key is null when the snapshot has no row with this note's id.
        val key = inbox?.let(WorkInbox::notes)?.firstOrNull { it.note.id == note.id }?.key
        inboxWrite(key, Haptic.DESTRUCTIVE) {
            client.call(WorkExtraRoutes.deleteQuickNote(note.id))
        }
    }

    // Files a quick note as an issue, task, message or document, then marks it promoted
    // and drops it from the inbox. Issues and tasks need a subject; without one nothing happens.
    suspend fun fileNote(
        note: QuickNote,
        kind: QuickNotePromotionKind,
        subject: CrmSubjectWire?,
        threadId: String?,
        title: String,
        docMessage: String?,
    ) {
        // Holds the id of whatever was created, which the promotion links to the note.
        val promoted: String =
            when (kind) {
                QuickNotePromotionKind.ISSUE -> {
                    val s =
                        subject ?: return
                    val issue =
                        client
                            .call(
                                WorkExtraRoutes.createIssue(
                                    QuickNoteFiling.issue(note.body, title, s),
                                ),
                            ).issue
                    issue.id
                }
                QuickNotePromotionKind.TASK -> {
                    val s =
                        subject ?: return
                    val task =
                        client
                            .call(WorkRoutes.createTask(QuickNoteFiling.task(note.body, title, s)))
                            .task
                    task.id
                }
                QuickNotePromotionKind.MESSAGE -> {
                    val message =
                        client
                            .call(TeamRoutes.send(threadId ?: return, note.body))
                            .message
                    message.id
                }
                QuickNotePromotionKind.DOC -> {
                    val doc =
                        docs.create(
                            DocsCreateDocument(
                                title = title.trim(),
                                folderPath = "/work",
                                bodyMd = note.body,
                                message = docMessage,
                            ),
                        )
                    doc.id
                }
                else -> return
            }
        // Promotion is recorded only after the target was created; if any create call throws, the
        // note stays unpromoted and remains in the inbox.
        client.call(
            WorkExtraRoutes.promoteQuickNote(
                note.id,
                QuickNotePromote(kind, promoted),
            ),
        )
        // The note is consumed; drop it locally and refresh in the background.
        inbox =
            inbox?.let { current ->
                current.copy(
                    items = current.items.filterNot { it is InboxNoteItem && it.note.id == note.id },
                )
            }
        // Launched in the store's own scope, so fileNote returns without waiting and the refresh
        // outlives the caller. The inbox is refreshed before the caller's own list, one after the
        // other.
        scope.launch {
            refreshInbox()
            refreshMine()
        }
    }

    suspend fun conversations(): List<ThreadSummaryWire> = client.call(TeamRoutes.threads).threads

    // Organization subjects matching the query.
    suspend fun organizations(query: String = ""): List<CrmSubjectWire> =
        client.call(WorkRoutes.subjects(CrmSubjectKind.ORGANIZATION, query, null)).subjects

    /**
     * Recomputed from every row on each read, keyed by kind and id.
     */
    val starredKeys: Set<String>
        get() =
            states
                .rows
                .values
                .filter { it.starred }
                .map { SubjectState.key(it.kind.value, it.id) }
                .toSet()

    fun act(
        landed: Haptic? = null,
        write: suspend () -> Unit,
    ) {
        // Returns at once; the write and its follow-up run later in the store's scope, so callers
        // never see the result or any failure directly.
        scope.launch { runAct(write, landed) }
    }

    // Per-row task actions.

    fun cancelTask(id: String) = act(landed = Haptic.DESTRUCTIVE) { client.call(WorkRoutes.updateTask(id, TaskWrites.cancellation)) }

    fun assignTask(
        id: String,
        member: CrmTeamMember,
    ) = act(landed = Haptic.SUCCESS) { client.call(WorkRoutes.updateTask(id, TaskWrites.assignment(member.id))) }

    /** Files the task as an issue through the client, then refreshes the
     *  owner's own work in the background. */
    suspend fun fileOnGitHub(
        id: String,
        projectId: String,
        title: String,
        notes: String?,
    ) {
        client.call(WorkExtraRoutes.createIssue(TaskWrites.promotion(projectId, id, title, notes)))
        // Launched only once the call returns; if it throws, no refresh starts. The caller does
        // not wait for the refresh.
        scope.launch { refreshMine() }
    }

    /** Writes the issue's state change through the client, then runs [after]. */
    fun setIssueState(issue: CrmIssueWire, change: IssueStateChange, projectId: String?, after: suspend () -> Unit = {}) = act {
        client.call(WorkExtraRoutes.updateIssue(IssueWrites.stateChange(change, issue, projectId)))
        // Runs only if the update call returns without throwing.
        after()
    }

    /** Creates a lead, reloads all work data in the background, and returns
     *  a reference to the new lead. */
    suspend fun createLead(create: CrmLeadCreate): SubjectRef {
        val body = client.call(WorkExtraRoutes.createSubject(create))
        scope.launch { loadAll(true) }
        // Built from the create response, so the reference never waits on the background reload.
        return SubjectRef(CrmSubjectKind.LEAD, body.subject.id, body.subject.title)
    }

    /**
     * Returns the subject from the create response while the reload may still be running.
     */
    suspend fun createSubject(create: CrmSubjectCreate): CrmSubjectDetailWire {
        val result = client.call(WorkExtraRoutes.createSubject(create)).subject
        scope.launch { loadAll(false) }
        return result
    }

    /** Edits a subject's brief, sending the lead or project update that
     *  matches its kind. */
    suspend fun updateSubject(kind: CrmSubjectKind, id: String, draft: SubjectForm.Draft): CrmSubjectDetailWire {
        // Every kind other than LEAD is sent as a project update, so a new kind lands here too.
        val result = if (kind == CrmSubjectKind.LEAD) {
            client.call(SubjectRoutes.updateLead(id, SubjectForm.leadUpdate(draft))).subject
        } else {
            client.call(SubjectRoutes.updateProject(id, SubjectForm.projectUpdate(draft))).subject
        }
        scope.launch { loadAll(false) }
        return result
    }


    /** Rename a [kind]'s subject; returns the server's updated subject. */
    suspend fun renameSubject(kind: CrmSubjectKind, id: String, title: String): CrmSubjectDetailWire {
        val updated = when (kind) {
            // Only LEAD has its own route; every other kind goes through the project update.
            CrmSubjectKind.LEAD -> client.call(SubjectRoutes.updateLead(id, SubjectForm.renameLead(title)))
            else -> client.call(SubjectRoutes.updateProject(id, SubjectForm.renameProject(title)))
        }.subject
        // Awaited here, unlike in winLead, so the caller resumes only after the reload; if it
        // throws, the rename already made on the server is not returned.
        loadAll(refresh = false)
        return updated
    }

    /** Win the lead [id] under the trimmed [title] with the chosen [taskIds]; reloads in the background. */
    suspend fun winLead(id: String, title: String, taskIds: List<String>): CrmLeadWinResponse {
        // The trimmed title is always sent as a value, so winning always patches the title.
        val result = client.call(WorkExtraRoutes.winLead(id, CrmLeadWin(Patch.Value(title.trim()), taskIds)))
        // Launched in scope instead of awaited, so the win result returns without waiting for the
        // reload, and a failing reload never reaches this caller.
        scope.launch { loadAll(refresh = true) }
        return result
    }

    /** Tasks under the subject [id]. */
    suspend fun leadTasks(id: String): List<CrmTaskWire> =
        client.call(WorkRoutes.tasks(leadId = id)).tasks

    /** Look up the contacts [ids] → `id → name`, falling back on the e-mail, then the id. */
    suspend fun contactsNamed(ids: List<String>): List<Pair<String, String>> =
        client.call(WorkExtraRoutes.contactList(CrmContactsQuery(ids = ids.joinToString(",")))).contacts
            .map { it.id to (it.name?.takeIf(String::isNotBlank) ?: it.email ?: it.id) }

    /** Organizations matching [query] → `id → name`. */
    suspend fun searchOrganizations(query: String): List<Pair<String, String>> =
        client.call(WorkExtraRoutes.organizations(query)).organizations.map { it.id to it.name }

    /** Create an organization by [name]; → its `id → name`. */
    suspend fun createOrganization(name: String): Pair<String, String> =
        client.call(WorkExtraRoutes.createOrganization(name)).organization.let { it.id to it.name }

    /** Subjects of [kind] matching [query] → `id → title`. */
    suspend fun searchSubjects(kind: CrmSubjectKind, query: String): List<Pair<String, String>> =
        client.call(WorkRoutes.subjects(kind, query, null)).subjects.map { it.id to it.title }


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

    /** Comments on an issue as the signed-in member. */
    suspend fun commentIssue(issue: CrmIssueWire, text: String) {
        client.call(WorkExtraRoutes.updateIssue(CrmIssueUpdate(issue.owner, issue.repo, issue.number, comment = text.trim())))
    }

    /** Reopens an issue, or closes it as completed. */
    suspend fun setIssueOpen(issue: CrmIssueWire, open: Boolean) {
        client.call(WorkExtraRoutes.updateIssue(IssueWrites.stateChange(if (open) IssueStateChange.REOPEN else IssueStateChange.CLOSE, issue, null)))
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
            reopenItem(item)
            // Refreshes only after the reopen call returns; if that call throws, the list is not
            // refreshed.
            refreshRecentlyClosed()
        }
    }

    private fun applyMine(tasks: List<CrmMyTaskWire>, issues: List<CrmIssueWire>, login: String?) {
        this.tasks = tasks
        this.issues = issues
        githubLogin = login
    }

    var subjectState: SubjectStateResponseWire? by mutableStateOf(null)
        private set

    /**
     * Failures are swallowed and the cached state is kept, while loadSubjectState lets them reach
     * the caller.
     */
    private suspend fun loadState() {
        runCatching { client.call(WorkRoutes.subjectState) }.onSuccess { applyState(it) }
    }

    suspend fun loadSubjectState() {
        applyState(client.call(WorkRoutes.subjectState))
    }

    suspend fun setHiddenKinds(kinds: List<String>) {
        // The cache changes only once the server replies, unlike the optimistic setters.
        applyState(
            client.call(
                WorkRoutes.setWorkPreferences(
                    WorkPreferencesUpdate(hiddenKinds = kinds.map { WorkPreferencesUpdateHiddenKindsItem(it) }),
                    operation = "Couldn’t change Work",
                ),
            ),
        )
    }

    suspend fun setInboxSource(source: String, on: Boolean) {
        // With nothing loaded there is no state to roll back to, so no request is sent.
        val before = subjectState ?: return
        // Map plus replaces any existing entry for this source.
        val sources = before.inboxSources + (source to on)
        // Shown at once; rolled back if the server refuses.
        subjectState = before.copy(inboxSources = sources)
        try {
            applyState(client.call(WorkRoutes.setWorkPreferences(
                WorkPreferencesUpdate(inboxSources = sources), operation = "Couldn’t change Inbox",
            )))
        } catch (cause: Exception) {
            subjectState = before
            throw cause
        }
    }

    val pipelines: List<Pipeline> get() = SubjectPipelines.of(subjectState)

    val kindNames: KindNames get() = SubjectKindNames.of(subjectState)

    val boardHiddenStages: Set<WorkStage> get() = BoardColumns.hidden(subjectState)

    suspend fun setBoardHiddenStages(stages: Set<WorkStage>) {
        val before = subjectState ?: return
        // Applied before the call so the board updates at once, and restored on any failure.
        subjectState = BoardColumns.with(before, stages)
        try {
            applyState(
                client.call(
                    WorkRoutes.setWorkPreferences(BoardColumns.update(stages), operation = "Couldn’t change the board"),
                ),
            )
        } catch (cause: Exception) {
            subjectState = before
            throw cause
        }
    }

    suspend fun setSubjectState(subject: CrmSubjectWire, update: SubjectStateUpdate) {
        val response = client.call(WorkRoutes.setSubjectState(subject.kind, subject.id, update))
        // A reply without state leaves both caches untouched.
        val saved = response.state ?: return
        states = states.copy(rows = states.rows + (SubjectState.key(saved.kind.value, saved.id) to saved))
        val cached = subjectState ?: return
        // Drops any row with the same kind and id before appending the saved one, so each subject
        // appears once.
        subjectState = cached.copy(states = cached.states.filterNot { it.kind == saved.kind && it.id == saved.id } + saved)
    }

    suspend fun setGithubLogin(login: String) {
        // Blank or whitespace-only input, such as "  ", is sent as null.
        client.call(WorkExtraRoutes.setGithubLogin(login = login.trim().ifEmpty { null }))
        refreshMine()
    }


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
                state.states.associateBy { SubjectState.key(it.kind.value, it.id) },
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
    internal var organizationFilter: OrganizationFilter
        get() = organizationFilterState.value
        set(value) {
            organizationFilterState.value = value
        }

    private val organizationFacetsState = mutableStateOf(CrmSubjectsResponseFacets(emptyList(), emptyList()))
    private fun setOrganizationFacets(facets: CrmSubjectsResponseFacets) {
        organizationFacetsState.value = facets
    }

    /** The facets of the last partner load that still matched the current
     *  query and filter. */
    val organizationFacets: CrmSubjectsResponseFacets
        get() = organizationFacetsState.value

    /** Commits a scope and reloads the partners from the API with it. */
    internal fun applyOrganizationFilter(next: OrganizationFilter) {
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

    // ---------------------------------------------------------------- Mine --

    /** Complete a task; repeat calls are ignored while its completion is in flight. */
    fun complete(task: CrmMyTaskWire) {
        if (task.id in completing) return
        // The id is recorded before launching, so a second call made before the coroutine starts
        // is already ignored.
        completing = completing + task.id
        scope.launch {
            try {
                client.call(WorkRoutes.updateTask(task.id, TaskWrites.completion(true)))
                errorMessage = null
                haptic.fire(Haptic.SUCCESS)
                refreshMine()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errorMessage = workMessage(e)
            } finally {
                // Runs on success, failure and cancellation, so a failed completion can be
                // retried.
                completing = completing - task.id
            }
        }
    }

    /**
     * Update a task's details. Returns the task as updated by the server and refreshes the
     * Mine lists in the background.
     */
    suspend fun update(id: String, update: CrmTaskUpdate): CrmTaskWire {
        val response = client.call(WorkRoutes.updateTask(id, update))
        // The refresh is not awaited, so the caller gets the updated task without waiting for the
        // lists to reload.
        scope.launch { refreshMine() }
        return response.task
    }

    /** Read one task. */
    suspend fun readTask(id: String): CrmTaskWire = client.call(WorkRoutes.task(id)).task

    /**
     * Lists the tasks for the given task's subject keys and returns the one with the same id,
     * or null when it is not in that list.
     */
    suspend fun readFromSubjectList(task: CrmTaskWire): CrmTaskWire? {
        val keys = TaskKeys.of(task)
        val response = client.call(
            WorkRoutes.tasks(
                projectId = keys.projectId,
                leadId = keys.leadId,
                eventId = keys.eventId,
                organizationId = keys.partnerOrganizationId,
                meetingId = keys.meetingId,
            ),
        )
        return response.tasks.firstOrNull { it.id == task.id }
    }

    /** Delete a task. */
    suspend fun delete(id: String) {
        client.call(WorkRoutes.deleteTask(id))
        // The local lists are pruned only after the server call returns; if it throws, they stay
        // unchanged.
        tasks = tasks.filterNot { it.id == id }
        unownedTasks = unownedTasks.filterNot { it.id == id }
        scope.launch { refreshMine() }
    }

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
