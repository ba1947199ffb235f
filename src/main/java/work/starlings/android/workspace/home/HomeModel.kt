/*
 * Holds the Compose-observable state behind every Home section and the reads and writes that fill
 * it. paintSnapshots fills sections from the client's cached snapshots, then read launches one
 * loader per section concurrently; each loader catches its own StarlingsApiError and still marks
 * its section ready, so a failure leaves earlier data in place. Meetings and their preferences
 * meet in synchronizeWarnings, which pushes the classified meetings to MeetingWarnings and
 * WidgetStore after every upcoming load and demotion change. Writes either update state
 * optimistically and restore it on failure (demotion, layout, note deletion) or wait for the
 * server's reply (following rows, note create and edit), reporting failures through alert,
 * noteError or layoutError.
 */
package work.starlings.android.workspace.home

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.HomeLayout
import work.starlings.android.HomeModuleSetting
import work.starlings.android.MeetingWarnings
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.SearchRow
import work.starlings.android.Upcoming
import work.starlings.android.UpcomingPreferences
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.HomeExtraRoutes
import work.starlings.android.api.PublicEvent
import work.starlings.android.api.PublicEventsResponse
import work.starlings.android.api.SettingsRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.api.StarlingsClient
import work.starlings.android.api.TeamRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.android.widgets.WidgetStore
import work.starlings.android.workspace.FavoritesStore
import work.starlings.android.workspace.QuickNoteFiling
import work.starlings.android.workspace.work.WorkInbox
import work.starlings.contracts.CalendarEventReply
import work.starlings.contracts.CalendarEventRespondRequest
import work.starlings.contracts.CalendarEventWire
import work.starlings.contracts.CalendarEventsResponse
import work.starlings.contracts.CalendarPreferencesResponse
import work.starlings.contracts.CalendarPreferencesUpdate
import work.starlings.contracts.CommercialSummary
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.CrmIssueResponse
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmMyTaskWire
import work.starlings.contracts.CrmMyWorkResponse
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.CrmTaskResponse
import work.starlings.contracts.HomeModuleSettingWire
import work.starlings.contracts.HomePreferencesResponse
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.InboxItem
import work.starlings.contracts.InboxResponse
import work.starlings.contracts.OwnerRoomConfiguration
import work.starlings.contracts.OwnerRoomResponse
import work.starlings.contracts.QuickNote
import work.starlings.contracts.QuickNotePromote
import work.starlings.contracts.QuickNotePromotionKind
import work.starlings.contracts.QuickNoteResponse
import work.starlings.contracts.QuickNotesResponse
import work.starlings.contracts.SentMessageResponse
import work.starlings.contracts.SubjectStateResponseWire
import work.starlings.contracts.ThreadSummaryWire
import work.starlings.contracts.UpcomingPreferencesWire

/** Reads behind the Home sections. Each section fails on its own, so one failing
 *  endpoint never blanks the whole screen. The layout is user-owned ([HomeLayout]);
 *  meetings order runs through [HomeFeed] so a demotion reshuffles it locally, and the
 *  write is persisted through the calendar preferences, reverting on failure. */
internal class HomeModel(private val account: OwnerAccount, internal val favorites: FavoritesStore? = null) {
    /**
     * Read through the account on every access, so the model always talks to whatever client the
     * account currently holds.
     */
    internal val client: StarlingsClient get() = account.client

    /**
     * Starts from the resolved default layout and is replaced only by loadLayout or saveLayout;
     * layoutReady turns true after the first loadLayout whether or not it succeeded.
     */
    var layout by mutableStateOf(HomeLayout.resolve(null))
        private set
    var layoutReady by mutableStateOf(false)
        private set
    /**
     * While true, saveLayout returns at once, so two layout saves never overlap.
     */
    var layoutSaving by mutableStateOf(false)
        private set
    var layoutError by mutableStateOf<String?>(null)
        private set

    /** The work modules reported by the subject state; null when none are reported. */
    var workModules by mutableStateOf<List<String>?>(null)
        private set
    /**
     * Separates never having read the subject state from a read that reported no modules, since
     * both leave workModules null.
     */
    var workModulesKnown by mutableStateOf(false)
        private set

    /** All meetings in the horizon, as served; the demoted ones stay. */
    var raw by mutableStateOf<List<CalendarEventWire>>(emptyList())
        private set
    /**
     * Derived from preferencesWire by applyPreferences; preferencesLoaded turns true on the first
     * apply, whether it came from a snapshot or the network.
     */
    var preferences by mutableStateOf(UpcomingPreferences())
        private set
    var preferencesLoaded by mutableStateOf(false)
        private set
    var upcomingReady by mutableStateOf(false)
        private set
    /**
     * Set only when a meetings read fails and no meetings are held, so a failed refresh keeps
     * showing the earlier list instead of an error.
     */
    var calendarUnavailable by mutableStateOf(false)
        private set

    /** A calendar that is not connected is a settled state, not a failure. */
    var calendarNotConnected by mutableStateOf(false)
        private set
    var room by mutableStateOf<OwnerRoomConfiguration?>(null)
        private set
    /**
     * True only while loadRoom runs with no room yet held, so a refresh over a cached room shows
     * no loading state.
     */
    var roomLoading by mutableStateOf(false)
        private set
    var roomUnmapped by mutableStateOf(false)
        private set
    var roomFailed by mutableStateOf(false)
        private set
    var roomReady by mutableStateOf(false)
        private set
    var events by mutableStateOf<List<PublicEvent>>(emptyList())
        private set
    var eventsReady by mutableStateOf(false)
        private set
    var notes by mutableStateOf<List<QuickNote>>(emptyList())
        private set
    var notesReady by mutableStateOf(false)
        private set
    var noteSaving by mutableStateOf(false)
        private set
    var noteError by mutableStateOf<String?>(null)
        private set
    var inbox by mutableStateOf<List<InboxItem>>(emptyList())
        private set
    var inboxReady by mutableStateOf(false)
        private set
    var mineTasks by mutableStateOf<List<CrmMyTaskWire>>(emptyList())
        private set
    var mineIssues by mutableStateOf<List<CrmIssueWire>>(emptyList())
        private set
    var mineReady by mutableStateOf(false)
        private set
    var commercial by mutableStateOf<CommercialSummary?>(null)
        private set
    var commercialReady by mutableStateOf(false)
        private set
    /**
     * Publicly settable so the UI can clear it once shown; written by the write methods when they
     * fail.
     */
    var alert by mutableStateOf<String?>(null)
    /**
     * True only for a forced read, and reset in read's finally block even when the read is
     * cancelled.
     */
    var refreshing by mutableStateOf(false)
        private set

    /** Starred rows from the favorites store; empty without one. */
    val starred: List<SearchRow> get() = favorites?.starredRows ?: emptyList()

    /** Both the mine and inbox reads have settled one way or another. */
    val workReady: Boolean get() = mineReady && inboxReady

    /** The invitation key a row answer is in flight for. */
    var answeringKey by mutableStateOf<String?>(null)
        private set

    /**
     * Keeps the whole wire object so setFollowingRows can send it back with only the row count
     * changed; null until preferences are first applied.
     */
    private var preferencesWire: UpcomingPreferencesWire? = null
    /**
     * Starts at zero, so the first read always runs, since the current epoch time is far more than
     * a minute past zero.
     */
    private var lastReadMs: Long = 0

    /** Paint sections from cached snapshots before their network reads resolve. */
    fun paintSnapshots() {
        // Each snapshot found also sets its section's ready flag so the section stops waiting;
        // upcoming meetings and public events have no snapshot here and wait for read.
        client.snapshot(SettingsRoutes.ownerRoom)?.let {
            room = it.value.room
            roomReady = true
        }
        client.snapshot(WorkRoutes.quickNotes)?.let {
            notes = it.value.notes
            notesReady = true
        }
        client.snapshot(WorkRoutes.subjectState)?.let { snapshot ->
            workModules = snapshot.value.workModules?.map { it.value }
            workModulesKnown = true
        }
        client.snapshot(CalendarRoutes.preferences)?.let {
            // Goes through applyPreferences so preferencesWire is kept as well, letting
            // setFollowingRows work before the network read returns.
            applyPreferences(it.value.upcoming)
        }
        client.snapshot(WorkRoutes.inbox)?.let {
            inbox = it.value.items
            inboxReady = true
        }
        client.snapshot(WorkRoutes.mine)?.let {
            mineTasks = it.value.tasks
            mineIssues = it.value.issues
            mineReady = true
        }
        client.snapshot(WorkRoutes.commercialSummary)?.let {
            commercial = it.value
            commercialReady = true
        }
        // The favorites store paints its own cached rows.
        favorites?.paintSnapshots()
    }

    /** Every section reads concurrently, each with its own failure handling.
     *  A non-forced read within a minute of the last one is a no-op. */
    suspend fun read(context: Context, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // The timestamp is taken before any load finishes, so a read that fails still throttles
        // the next one; for example a read at 0 s blocks a plain read at 30 s, but one at 61 s or
        // any forced read runs.
        if (!force && now - lastReadMs < 60_000L) return
        lastReadMs = now
        refreshing = force
        try {
            // coroutineScope returns only once every launched load has finished; because each load
            // catches StarlingsApiError itself, one failing endpoint does not cancel its siblings.
            coroutineScope {
                launch { loadLayout() }
                launch { loadWorkModules() }
                launch { loadUpcoming(context) }
                launch { loadRoom() }
                launch { loadEvents() }
                launch { loadNotes() }
                launch { loadInbox() }
                launch { favorites?.refresh() }
                launch { loadMine() }
                launch { loadCommercial() }
            }
        } finally {
            refreshing = false
        }
    }

    /**
     * On a StarlingsApiError the current layout stays; layoutReady is set on either path.
     * CancellationException is rethrown first here and in the other loaders so cancellation keeps
     * propagating.
     */
    internal suspend fun loadLayout() {
        try {
            val response = client.call<HomePreferencesResponse>(SettingsRoutes.homeLayout)
            layout = HomeLayout.resolve(response.modules.map {
                HomeModuleSetting(
                    it.id,
                    it.enabled
                )
            })
        } catch (error: CancellationException) {
            throw error
        } catch (_: StarlingsApiError) {
            // The current layout stays.
        }
        layoutReady = true
    }

    /**
     * On failure neither field changes, so a value painted from a snapshot survives.
     */
    internal suspend fun loadWorkModules() {
        try {
            val state = client.call<SubjectStateResponseWire>(WorkRoutes.subjectState)
            workModules = state.workModules?.map { it.value }
            workModulesKnown = true
        } catch (error: CancellationException) {
            throw error
        } catch (_: StarlingsApiError) {
            // The modules stay unknown.
        }
    }

    /**
     * The wire count is a Long; it is narrowed to Int and then passed through
     * UpcomingPreferences.normalize before being exposed.
     */
    private fun applyPreferences(wire: UpcomingPreferencesWire) {
        preferencesWire = wire
        preferences = UpcomingPreferences.normalize(wire.homeFollowingRows.toInt())
        preferencesLoaded = true
    }

    /**
     * Preferences are fetched in parallel with the meetings; a StarlingsApiError there becomes
     * null and leaves the current preferences in place.
     */
    internal suspend fun loadUpcoming(context: Context) {
        coroutineScope {
            val prefs = async {
                try {
                    client.call<CalendarPreferencesResponse>(CalendarRoutes.preferences)
                } catch (_: StarlingsApiError) {
                    null
                }
            }
            try {
                val response =
                    client.call<CalendarEventsResponse>(CalendarRoutes.upcoming(72))
                raw = response.events
                calendarUnavailable = false
                calendarNotConnected = false
            } catch (error: CancellationException) {
                throw error
            } catch (error: StarlingsApiError) {
                // A not-connected calendar clears meetings and counts as settled; any other
                // failure keeps raw, flagging unavailable only if nothing is held, so a failed
                // refresh over three cached meetings leaves calendarUnavailable false.
                if ((error as? StarlingsApiError.Service)?.serverCode == ControlErrorCodeValue.CALENDAR_NOT_CONNECTED) {
                    raw = emptyList()
                    calendarUnavailable = false
                    calendarNotConnected = true
                } else calendarUnavailable = raw.isEmpty()
            }
            // Preferences are applied before warnings are synchronized, so classification uses the
            // freshest row count; the await comes after the meetings read so both requests run
            // together.
            prefs.await()?.let { applyPreferences(it.upcoming) }
            upcomingReady = true
            synchronizeWarnings(context)
        }
    }

    /**
     * Classifies every served meeting at the current time, keeps the alertable ones, and hands
     * them to MeetingWarnings; the widget gets the full raw list, the room slug and the
     * following-row count.
     */
    private fun synchronizeWarnings(context: Context) {
        val now = System.currentTimeMillis()
        val plan = Upcoming.classify(
            raw.map { HomeFeed.upcoming(it) },
            now, preferences = preferences
        )
        val alertable = HomeFeed.alertable(plan, raw)
        // Launch URLs are keyed by event id; the lookup passed on returns null for any id outside
        // the alertable set.
        val urls = alertable.associate { it.id to HomeFeed.launchUrl(it) }
        MeetingWarnings.synchronize(
            context.applicationContext, alertable.map { HomeFeed.upcoming(it) }, { urls[it.id] },
        )
        WidgetStore.publishMeetings(
            context.applicationContext, account, raw,
            room?.slug, preferences.homeFollowingRows,
        )
    }

    /** Demote or clear the override, persisting through the calendar preferences. */
    suspend fun setDemoted(context: Context, event: CalendarEventWire, demoted: Boolean) {
        // The earlier flag is taken from the row in raw with the same key, falling back to the
        // passed event's own flag when raw holds no such row.
        val key = HomeFeed.demotionKey(event)
        val previous = raw.firstOrNull { HomeFeed.demotionKey(it) == key }?.demoted ?: event.demoted
        // Every row sharing the demotion key is changed locally before any network call, so the
        // list reshuffles at once.
        raw = raw.map { if (HomeFeed.demotionKey(it) == key) it.copy(demoted = demoted) else it }
        val persisted = try {
            // Read-modify-write: the server's current demoted keys are fetched, the key is added
            // or removed through a set, so adding twice changes nothing, and the sorted list is
            // saved.
            val current =
                client.call<CalendarPreferencesResponse>(CalendarRoutes.preferences)
            val keys = current.demotedEventKeys.toMutableSet()
            if (demoted) keys.add(key) else keys.remove(key)
            client.call<CalendarPreferencesResponse>(
                CalendarRoutes.savePreferences(CalendarPreferencesUpdate(demotedEventKeys = keys.sorted()))
            )
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: StarlingsApiError) {
            false
        }
        // For example, demoting sets matching rows to true; if the save fails, rows still true go
        // back to the earlier false, while rows changed since by another call keep their value.
        if (!persisted) {
            // Revert only the rows that still carry this attempt's value.
            raw = raw.map {
                if (HomeFeed.demotionKey(it) == key && it.demoted == demoted) it.copy(demoted = previous) else it
            }
            alert = context.getString(R.string.home_demote_failed)
        }
        // Warnings and the widget are resynchronized whether the save succeeded or was reverted.
        synchronizeWarnings(context)
    }

    /** Persists the home following-row count through the upcoming calendar preferences. */
    suspend fun setFollowingRows(count: Int) {
        // Does nothing before preferences have been applied, or when the count is unchanged; for
        // example a stored 3 and a request for 3 sends nothing.
        val current = preferencesWire ?: return
        if (current.homeFollowingRows.toInt() == count) return
        val next = current.copy(homeFollowingRows = count.toLong())
        try {
            val response =
                client.call<CalendarPreferencesResponse>(
                    CalendarRoutes.savePreferences(CalendarPreferencesUpdate(upcoming = next))
                )
            // State changes only from the server's reply; on failure the preferences stay as they
            // were and the error sentence goes to alert.
            applyPreferences(response.upcoming)
        } catch (error: CancellationException) {
            throw error
        } catch (error: StarlingsApiError) {
            alert = error.sentence
        }
    }

    internal suspend fun loadRoom() {
        roomLoading = room == null
        // Cleared at the start so a failure flag from an earlier load does not survive a retry.
        roomFailed = false
        try {
            val response = client.call<OwnerRoomResponse>(SettingsRoutes.ownerRoom)
            room = response.room
            roomUnmapped = false
        } catch (error: CancellationException) {
            throw error
        } catch (error: StarlingsApiError) {
            // ROOM_NOT_FOUND clears the room with roomFailed false; any other failure with no room
            // held sets roomFailed true; any other failure over a cached room leaves the room and
            // roomFailed unchanged.
            roomUnmapped =
                (error as? StarlingsApiError.Service)?.serverCode == ControlErrorCodeValue.ROOM_NOT_FOUND
            // Any other failure keeps a cached room rather than erasing it.
            if (roomUnmapped || room == null) {
                room = null
                roomFailed = !roomUnmapped
            }
        }
        roomLoading = false
        roomReady = true
    }

    /**
     * Asks for public events from today's date in the device's default time zone; on failure the
     * previous list stays and eventsReady is still set.
     */
    internal suspend fun loadEvents() {
        try {
            val response =
                client.call<PublicEventsResponse>(HomeExtraRoutes.publicEvents(LocalDate.now()))
            events = response.events
        } catch (error: CancellationException) {
            throw error
        } catch (_: StarlingsApiError) {
        }
        eventsReady = true
    }

    /**
     * On failure the previous notes stay; notesReady is set either way, as in the inbox, mine and
     * commercial loaders below.
     */
    internal suspend fun loadNotes() {
        try {
            val response = client.call<QuickNotesResponse>(WorkRoutes.quickNotes)
            notes = response.notes
        } catch (error: CancellationException) {
            throw error
        } catch (_: StarlingsApiError) {
        }
        notesReady = true
    }

    /** Answer a calendar invitation from its inbox row. */
    suspend fun respond(item: InboxInvitationItem, reply: CalendarEventReply) = answerCalendar(item.key) {
        client.call(CalendarRoutes.respond(CalendarEventRespondRequest(item.event.calendarId, WorkInbox.rawEventId(item.event), reply)))
    }

    /** File or discard a forwarded-invitation draft. */
    suspend fun answerForwarded(item: InboxForwardedItem, add: Boolean) = answerCalendar(item.key) {
        client.call(
            if (add) CalendarRoutes.addPending(item.event.id)
            else CalendarRoutes.discardPending(
                item.event.id
            )
        )
    }

    /**
     * Only one answer runs at a time across all rows: while any key is in flight, further answers
     * return without doing anything.
     */
    private suspend fun answerCalendar(key: String, write: suspend () -> Unit) {
        if (answeringKey != null) return
        answeringKey = key
        try {
            write()
            // The answered row is removed locally by its key before the inbox reload, so it
            // disappears even if that reload fails.
            inbox = inbox.filterNot { WorkInbox.key(it) == key }
            loadInbox()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Unlike the loaders, any exception is caught here; the API error's sentence is
            // preferred, otherwise the exception's message, which may be null.
            alert = (error as? StarlingsApiError)?.sentence ?: error.message
        } finally {
            answeringKey = null
        }
    }

    internal suspend fun loadInbox() {
        try {
            val response = client.call<InboxResponse>(WorkRoutes.inbox)
            inbox = response.items
        } catch (error: CancellationException) {
            throw error
        } catch (_: StarlingsApiError) {
        }
        inboxReady = true
    }

    internal suspend fun loadMine() {
        try {
            // Tasks and issues come from one response, so both lists always update together.
            val response = client.call<CrmMyWorkResponse>(WorkRoutes.mine)
            mineTasks = response.tasks
            mineIssues = response.issues
        } catch (error: CancellationException) {
            throw error
        } catch (_: StarlingsApiError) {
        }
        mineReady = true
    }

    internal suspend fun loadCommercial() {
        try {
            // On failure the previous summary, possibly from a snapshot, stays.
            commercial = client.call<CommercialSummary>(WorkRoutes.commercialSummary)
        } catch (error: CancellationException) {
            throw error
        } catch (_: StarlingsApiError) {
        }
        commercialReady = true
    }

    /** The filing pools for promoting a quick note. */
    data class FilingOptions(
        val subjects: List<CrmSubjectWire>,
        val starred: Set<String>,
        val threads: List<ThreadSummaryWire>,
    )

    /**
     * Runs five reads concurrently; a StarlingsApiError in any of them yields an empty pool or a
     * null state, so the options still open with what succeeded.
     */
    suspend fun loadFilingOptions(): FilingOptions = coroutineScope {
        val projectsR = async { try { loadFilingProjects() } catch (_: StarlingsApiError) { emptyList() } }
        val leadsR = async { try { loadFilingLeads() } catch (_: StarlingsApiError) { emptyList() } }
        val partnersR = async { try { loadFilingPartners() } catch (_: StarlingsApiError) { emptyList() } }
        val threadsR = async { try { loadFilingConversations() } catch (_: StarlingsApiError) { emptyList() } }
        val stateR = async { try { client.call<SubjectStateResponseWire>(WorkRoutes.subjectState) } catch (_: StarlingsApiError) { null } }
        val state = stateR.await()
        /**
         * Starred subjects become "kind:id" strings, so a starred state of kind K with id 7
         * becomes "K:7"; these keys also drive the ordering in QuickNoteFiling.sorted.
         */
        val starred = state?.states?.filter { it.starred }?.map { "${it.kind}:${it.id}" }?.toSet() ?: emptySet()
        FilingOptions(
            subjects = QuickNoteFiling.sorted(
                projectsR.await() + leadsR.await() + partnersR.await(), starred,
            ),
            starred = starred,
            threads = threadsR.await(),
        )
    }

    /** File a quick note as a task, issue or message, then mark the note promoted. */
    suspend fun file(note: QuickNote, kind: QuickNotePromotionKind, subject: CrmSubjectWire?, threadId: String?, title: String?) {
        // A task or issue needs a subject and a message needs a thread id; without it, or for any
        // other kind, the method returns without calling the server.
        val id = when (kind) {
            QuickNotePromotionKind.TASK -> {
                val owner = subject ?: return
                // A null title is sent as an empty string.
                client.call<CrmTaskResponse>(WorkRoutes.createTask(QuickNoteFiling.task(note.body, title.orEmpty(), owner))).task.id
            }
            QuickNotePromotionKind.ISSUE -> {
                val owner = subject ?: return
                client.call<CrmIssueResponse>(HomeExtraRoutes.createIssue(QuickNoteFiling.issue(note.body, title.orEmpty(), owner))).issue.id
            }
            QuickNotePromotionKind.MESSAGE -> {
                client.call<SentMessageResponse>(TeamRoutes.send(threadId ?: return, note.body)).message.id
            }
            else -> return
        }
        // The note is marked promoted with the new item's id and replaced in place by id; errors
        // from either call are not caught here and reach the caller.
        val promoted = client.call<QuickNoteResponse>(HomeExtraRoutes.promoteQuickNote(note.id, QuickNotePromote(kind, id))).note
        notes = notes.map { if (it.id == promoted.id) promoted else it }
    }

    suspend fun createNote(body: String): Boolean {
        // Empty or whitespace-only bodies are refused, as is any create while a note save is
        // running.
        val trimmed = body.trim()
        if (trimmed.isEmpty() || noteSaving) return false
        noteSaving = true
        noteError = null
        try {
            val response = client.call<QuickNoteResponse>(
                HomeExtraRoutes.createQuickNote(trimmed)
            )
            // The new note goes to the front, and any existing entry with the same id is dropped
            // so it never appears twice.
            notes = listOf(response.note) + notes.filterNot { it.id == response.note.id }
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: StarlingsApiError) {
            noteError = error.sentence
            return false
        } finally {
            noteSaving = false
        }
    }

    suspend fun deleteNote(note: QuickNote): Boolean {
        // Optimistic: the note is removed first, and on failure the list captured before the
        // removal is restored and the error goes to alert.
        val before = notes
        notes = notes.filterNot { it.id == note.id }
        return try {
            client.call(HomeExtraRoutes.deleteQuickNote(note.id))
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: StarlingsApiError) {
            notes = before
            alert = error.sentence
            false
        }
    }

    /** Save a note's edited body; false when it is empty, a save is running, or the server refuses. */
    suspend fun updateNote(note: QuickNote, body: String): Boolean {
        val trimmed = body.trim()
        // Shares noteSaving with createNote, so a create and an edit never run together.
        if (trimmed.isEmpty() || noteSaving) return false
        noteSaving = true
        noteError = null
        return try {
            val response = client.call<QuickNoteResponse>(HomeExtraRoutes.updateQuickNote(note.id, trimmed))
            // The server's returned note replaces the entry with the same id; other notes keep
            // their position.
            notes = notes.map { if (it.id == response.note.id) response.note else it }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: StarlingsApiError) {
            noteError = error.sentence
            false
        } finally {
            noteSaving = false
        }
    }

    /** Save the module layout optimistically, restoring the previous one on failure. */
    suspend fun saveLayout(next: List<HomeModuleSetting>) {
        // A save started while another runs is dropped without a change.
        if (layoutSaving) return
        val previous = layout
        // The requested modules are resolved locally and shown at once, and that resolved layout
        // is what gets sent.
        layout = HomeLayout.resolve(next)
        layoutSaving = true
        layoutError = null
        try {
            val response = client.call<HomePreferencesResponse>(
                SettingsRoutes.setHomeLayout(layout.map {
                    HomeModuleSettingWire(
                        id = it.id,
                        enabled = it.enabled
                    )
                })
            )
            // The server's reply is resolved again and replaces the optimistic layout; on failure
            // the previous layout is restored and the sentence goes to layoutError.
            layout = HomeLayout.resolve(response.modules.map {
                HomeModuleSetting(
                    it.id,
                    it.enabled
                )
            })
        } catch (error: CancellationException) {
            throw error
        } catch (error: StarlingsApiError) {
            layout = previous
            layoutError = error.sentence
        } finally {
            layoutSaving = false
        }
    }
}
