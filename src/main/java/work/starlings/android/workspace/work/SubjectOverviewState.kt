/*
 * Holds the Compose-observable state of one CRM subject's overview and fills each section from the
 * work client; only this class changes the values, apart from writeError. Every section loader
 * goes through read, which shows a loading flag only while the section is still empty, stores a
 * failure message, and keeps the previous value on failure. loadAll runs the loaders one after
 * another, and loadDetail must come before loadContacts because project and lead contacts come
 * from detail. Writes put failures in the shared writeError and reload the affected list when they
 * succeed.
 */
package work.starlings.android.workspace.work

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.util.concurrent.CancellationException
import work.starlings.android.api.SubjectRoutes
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.android.workspace.docs.DocsDocumentSummary
import work.starlings.contracts.CrmContact
import work.starlings.contracts.GoalStatus
import work.starlings.contracts.CrmContactsQuery
import work.starlings.contracts.CrmDecision
import work.starlings.contracts.CrmDecisionCreate
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmGoalCreate
import work.starlings.contracts.CrmGoalUpdate
import work.starlings.contracts.CrmLicense
import work.starlings.contracts.CrmOffer
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.FormSubmission
import work.starlings.contracts.Patch

/**
 * State for a subject's overview: the detail (with the merged-redirect
 * correction), project goals, decisions, related docs documents, the lead's
 * saved form submission, contacts and commercial data, plus the writes on
 * this subject.
 */
class SubjectOverviewState(
    private val store: WorkStore,
    val subject: SubjectRef,
) {
    private val client = store.client

    /**
     * Built once, so the cached snapshot below and every reload in loadDetail use the same route.
     */
    private val detailRoute = WorkRoutes.subjectDetail(subject.kind, subject.id, true)

    /**
     * Starts from the client's cached snapshot when there is one, so the screen can show it at
     * once, and loadDetail then refreshes it without setting loadingDetail.
     */
    var detail: CrmSubjectDetailWire? by mutableStateOf(
        client.snapshot(detailRoute)?.value?.subject,
    )
        private set
    var detailError: String? by mutableStateOf(null)
        private set
    var loadingDetail by mutableStateOf(false)
        private set

    var goals: List<CrmGoal> by mutableStateOf(emptyList())
        private set
    var goalsError: String? by mutableStateOf(null)
        private set
    var loadingGoals by mutableStateOf(false)
        private set

    var decisions: List<CrmDecision> by mutableStateOf(emptyList())
        private set
    var decisionsError: String? by mutableStateOf(null)
        private set
    var loadingDecisions by mutableStateOf(false)
        private set

    var documents: List<DocsDocumentSummary> by mutableStateOf(emptyList())
        private set
    var documentsError: String? by mutableStateOf(null)
        private set
    var loadingDocuments by mutableStateOf(false)
        private set

    var submission: FormSubmission? by mutableStateOf(null)
        private set
    var submissionError: String? by mutableStateOf(null)
        private set

    var contacts: List<CrmContact> by mutableStateOf(emptyList())
        private set
    var contactsError: String? by mutableStateOf(null)
        private set
    var loadingContacts by mutableStateOf(false)
        private set
    /**
     * Tells an empty result apart from contacts that have not loaded yet, since contacts also
     * starts as an empty list.
     */
    var contactsRead by mutableStateOf(false)
        private set

    /** null until the commercial data has loaded; [commercialRead] tells
     *  whether it has. */
    var offers: List<CrmOffer>? by mutableStateOf(null)
        private set
    var licenses: List<CrmLicense>? by mutableStateOf(null)
        private set
    var commercialError: String? by mutableStateOf(null)
        private set
    var loadingCommercial by mutableStateOf(false)
        private set
    var commercialRead by mutableStateOf(false)
        private set

    /**
     * Shared by all the writes, and publicly settable so the caller can clear it.
     */
    var writeError: String? by mutableStateOf(null)

    /** Runs [block] with [loading] set to [empty], then clears the error
     *  through [set] and returns the value, or stores the error message and
     *  returns null. Cancellation is passed on. */
    private suspend fun <T> read(
        set: (String?) -> Unit,
        loading: (Boolean) -> Unit,
        empty: Boolean,
        block: suspend () -> T,
    ): T? {
        // With data already shown, empty is false and no loading flag appears; for example, three
        // goals make goals.isEmpty() false, so loadingGoals stays false during a refresh.
        loading(empty)
        try {
            val value = try {
                block()
            } catch (error: Exception) {
                // Cancellation is rethrown so that a cancelled coroutine is not shown as a section
                // error.
                if (error is CancellationException) throw error
                set(error.workMessage())
                return null
            }
            set(null)
            return value
        } finally {
            // Runs after success, failure and cancellation alike, so the flag never stays set.
            loading(false)
        }
    }

    /** Loads the whole overview. Contacts load after the detail, which they
     *  read; a merged subject is handed to [onMerged]. */
    suspend fun loadAll(onMerged: suspend (mergedFrom: String, CrmSubjectDetailWire) -> Unit) {
        // Each loader finishes before the next one starts, and one section's failure does not stop
        // the others.
        loadGoals()
        loadDecisions()
        loadDocuments()
        loadDetail(onMerged)
        loadSubmission()
        loadContacts()
        loadCommercial()
    }

    suspend fun loadDetail(onMerged: suspend (mergedFrom: String, CrmSubjectDetailWire) -> Unit) {
        val wire = read({ detailError = it }, { loadingDetail = it }, detail == null) {
            client.call(detailRoute).subject
        } ?: return
        val mergedFrom = wire.mergedFrom
        // Both conditions must hold: the server answered with another subject that records a
        // merge. detail stays unchanged, and the callback decides what happens next, while a wire
        // with mergedFrom but the same id is stored as usual.
        if (mergedFrom != null && wire.id != subject.id) {
            onMerged(mergedFrom, wire)
        } else {
            detail = wire
        }
    }

    suspend fun loadGoals() {
        // Goals exist only for projects, so other kinds keep an empty list and no flags change.
        if (!subject.isProject) return
        val fetched = read({ goalsError = it }, { loadingGoals = it }, goals.isEmpty()) {
            client.call(WorkExtraRoutes.goals(subject.id, true)).goals
        } ?: return
        goals = fetched
    }

    suspend fun loadDecisions() {
        val fetched = read(
            { decisionsError = it },
            { loadingDecisions = it },
            decisions.isEmpty(),
        ) {
            client.call(SubjectRoutes.decisions(subject.kind, subject.id)).decisions
        } ?: return
        decisions = fetched
    }

    /** Up to 20 docs documents for this subject; nothing when the subject has
     *  no docs read. */
    suspend fun loadDocuments() {
        // Without a docs read, the function returns before any request and documents keep their
        // current value.
        val about = subject.docsSelection().read ?: return
        val fetched = read(
            { documentsError = it },
            { loadingDocuments = it },
            documents.isEmpty(),
        ) {
            // take(20) caps the list even if allDocuments returns more than the requested 20.
            store.docs.allDocuments(about, 20).take(20)
        } ?: return
        documents = fetched
    }

    /** Organizations list their own contacts; projects and leads look up the
     *  contact ids on [detail]. A subject with no contact has nothing to show. */
    suspend fun loadContacts() {
        val query = when (subject.kind) {
            CrmSubjectKind.ORGANIZATION ->
                CrmContactsQuery(organizationId = subject.id, limit = 200L)
            CrmSubjectKind.PROJECT, CrmSubjectKind.LEAD -> {
                // With no detail yet, it returns without setting contactsRead, so contacts count
                // as not loaded.
                val current = detail ?: return
                // A lead uses only contactId, while a project also adds contactIds; for example,
                // [" a", "b"] plus "a" trims and dedupes to ["a", "b"].
                val linked = if (subject.kind == CrmSubjectKind.LEAD) {
                    listOfNotNull(current.contactId)
                } else {
                    (current.contactIds ?: emptyList()) + listOfNotNull(current.contactId)
                }
                val ids = linked
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                // With no ids there is nothing to request, so the section is marked read and
                // empty.
                if (ids.isEmpty()) {
                    contacts = emptyList()
                    contactsError = null
                    contactsRead = true
                    return
                }
                // The trimmed ids go to the server as one comma-separated value, with at most 200
                // rows.
                CrmContactsQuery(ids = ids.joinToString(","), limit = 200L)
            }
            else -> return
        }
        val fetched = read(
            { contactsError = it },
            { loadingContacts = it },
            contacts.isEmpty(),
        ) {
            // A query by organization has no ids, so its rows keep the server's order.
            val result = client.call(WorkExtraRoutes.contactList(query)).contacts
            // Keep the rows in the order the subject lists them.
            query.ids?.split(",")?.let { order ->
                result.sortedBy { order.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }
            } ?: result
        } ?: return
        // contactsRead is set only here and in the no-ids case, never after a failed load.
        contacts = fetched
        contactsRead = true
    }

    /** Offers and licenses, for leads and organizations only. */
    suspend fun loadCommercial() {
        if (subject.kind != CrmSubjectKind.LEAD && subject.kind != CrmSubjectKind.ORGANIZATION) return
        val loaded = read(
            { commercialError = it },
            { loadingCommercial = it },
            !commercialRead,
        ) {
            client.call(SubjectRoutes.commercial(subject.kind, subject.id))
        } ?: return
        // A failure returns before this point, so earlier offers and licenses stay in place.
        offers = loaded.offers
        licenses = loaded.licenses
        commercialRead = true
    }

    suspend fun loadSubmission() {
        if (subject.kind != CrmSubjectKind.LEAD) return
        try {
            // No loading flag is used here; on failure the earlier submission stays and only the
            // error changes.
            submission = client.call(SubjectRoutes.leadSubmission(subject.id)).submission
            submissionError = null
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            submissionError = error.workMessage()
        }
    }

    suspend fun makeResponsible(email: String?) {
        try {
            // The server's answer replaces detail directly, so no reload is needed; a null email
            // goes to the route unchanged.
            detail = client.call(SubjectRoutes.setResponsible(subject.kind, subject.id, email)).subject
            writeError = null
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            writeError = error.workMessage()
        }
    }

    suspend fun createGoal(title: String, target: LocalDate?, owner: String?) {
        try {
            // A null target or owner becomes Patch.Omit, so the field is left out of the request.
            // The date is sent in LocalDate's yyyy-MM-dd form.
            client.call(
                SubjectRoutes.createGoal(
                    CrmGoalCreate(
                        projectId = subject.id,
                        title = title.trim(),
                        targetDate = target?.let { Patch.Value(it.toString()) } ?: Patch.Omit,
                        owner = owner?.let { Patch.Value(it) } ?: Patch.Omit,
                    ),
                ),
            )
            // A failed reload sets goalsError instead of writeError, because read catches it.
            loadGoals()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            writeError = error.workMessage()
        }
    }

    suspend fun setGoal(goal: CrmGoal, status: GoalStatus) {
        try {
            // Only the status is sent, and other goal fields are left as they are.
            client.call(SubjectRoutes.updateGoal(goal.id, CrmGoalUpdate(status = status)))
            loadGoals()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            writeError = error.workMessage()
        }
    }

    suspend fun createDecision(body: String, goalId: String?) {
        try {
            client.call(
                SubjectRoutes.createDecision(
                    CrmDecisionCreate(
                        subjectKind = subject.kind,
                        subjectId = subject.id,
                        body = body.trim(),
                        goalId = goalId?.let { Patch.Value(it) } ?: Patch.Omit,
                    ),
                ),
            )
            // The reload follows the same rule as after a goal write: its errors go to
            // decisionsError.
            loadDecisions()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            writeError = error.workMessage()
        }
    }
}
