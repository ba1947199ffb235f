package work.starlings.android.workspace.work

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.MineFilter
import work.starlings.android.WorkPlan
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CrmMyTaskWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

class WorkStore {
    /**
     * SupervisorJob keeps one failed child from cancelling the rest of the scope. Main.immediate
     * runs launches at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var searchJob: Job? = null

    /** The current search text. */
    private var query: String = ""

    /** The Mine plan narrowed by [filter], evaluated in the local zone. */
    fun minePlan(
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
        client.snapshot(WorkRoutes.inbox)?.value?.let(::setInbox)

        client.snapshot(WorkRoutes.subjectState)?.value?.let(::applyState)
        client.snapshot(WorkRoutes.subjects(CrmSubjectKind.PROJECT, "", "open"))?.value?.let {
            setProjects(it.subjects)
            setProjectsHasMore(it.hasMore)
        }
        client.snapshot(WorkRoutes.subjects(CrmSubjectKind.EVENT, "", null))?.value?.let {
            setEvents(it.subjects)
            setEventsHasMore(it.hasMore)
        }

        client.snapshot(WorkRoutes.subjects(CrmSubjectKind.LEAD, "", "open"))?.value?.let {
            setLeads(it.subjects)
            setLeadsHasMore(it.hasMore)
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
            val mine = scope.async { loadMine(refresh, this@WorkStore) }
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
}
