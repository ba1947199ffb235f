/*
 * Keeps Compose-observable task state for one subject record: a list route built from the
 * subject's kind, the fetched tasks, the due and side filters, and two error strings. load first
 * seeds an empty list from the client's cached snapshot, then replaces it from a network call.
 * Writes go through the shared store and are followed by a reload or a local patch of tasks. The
 * closing set hides tasks while their completion request runs. visible, proposed and open are
 * recomputed from tasks on every read.
 */
package work.starlings.android.workspace.work

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.ZoneId
import java.util.concurrent.CancellationException
import work.starlings.android.WorkDueFilter
import work.starlings.android.WorkItems
import work.starlings.android.WorkSideFilter
import work.starlings.android.api.Route
import work.starlings.android.api.StarlingsClient
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticPulse
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.CrmTasksResponse

/**
 * Observable task surface for one concrete related record.
 *
 * Its list route and refresh stay scoped to the selected subject, while task writes go through
 * the shared [WorkStore].
 */
class SubjectTasksState(
    private val store: WorkStore,
    private val subject: SubjectRef,
) {
    private val client: StarlingsClient = store.client
    /**
     * Only the id argument that matches the subject's kind is non-null; every other argument gets
     * null.
     */
    private val route: Route<CrmTasksResponse> = WorkRoutes.tasks(
        projectId = subject.id.takeIf { subject.isProject },
        leadId = subject.id.takeIf { subject.kind == CrmSubjectKind.LEAD },
        eventId = subject.id.takeIf { subject.kind == CrmSubjectKind.EVENT },
        organizationId = subject.id.takeIf { subject.isPartner },
    )

    var tasks by mutableStateOf<List<CrmTaskWire>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    /**
     * Write failures land here, while refreshError only records failures of load.
     */
    var errorMessage by mutableStateOf<String?>(null)
    var refreshError by mutableStateOf<String?>(null)
        private set
    val haptic = HapticPulse()

    // Ids of tasks whose completion is in flight; they are hidden from the lists meanwhile.
    private var closing by mutableStateOf(emptySet<String>())
    var due by mutableStateOf(WorkDueFilter.ANY)
    var side by mutableStateOf(WorkSideFilter.ANY)

    /**
     * A task shows only if it is unfinished, not in closing, and passes the filters. The filters
     * are checked against the current clock and the system zone, so results can change between
     * reads even when tasks has not changed.
     */
    val visible: List<CrmTaskWire> get() = tasks.filter { task ->
        val status = TaskStatus.of(task.status)
        !status.isFinished && task.id !in closing && WorkItems.passesTaskFilter(
            BoardItem.Task(task, TaskDates.parse(task.dueDate), TaskDates.parse(task.updatedAt)),
            due,
            side,
            System.currentTimeMillis(),
            ZoneId.systemDefault(),
        )
    }

    /**
     * proposed and open split visible by the proposed flag, so together they hold exactly the
     * visible tasks.
     */
    val proposed: List<CrmTaskWire> get() = visible.filter { TaskStatus.of(it.status).isProposed }
    val open: List<CrmTaskWire> get() = visible.filterNot { TaskStatus.of(it.status).isProposed }

    suspend fun load() {
        // The snapshot only fills an empty list, so a cached copy never overwrites tasks already
        // held.
        tasks.takeIf(List<CrmTaskWire>::isEmpty)?.let { client.snapshot(route)?.let { tasks = it.value.tasks } }
        // The spinner shows only when nothing is visible. For example, if the snapshot supplied
        // three open tasks, isLoading stays false during the call.
        isLoading = visible.isEmpty()
        try {
            try {
                tasks = client.call(route).tasks
                refreshError = null
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine still cancels instead of being
                // reported as a refresh error.
                if (error is CancellationException) throw error
                refreshError = error.workMessage()
            }
        } finally { isLoading = false }
    }

    suspend fun refresh() = load()

    /** Completes an open task, or reopens a finished one. */
    suspend fun toggleDone(task: CrmTaskWire) {
        // Unfinished tasks go to close, so this method only reopens finished ones itself.
        if (!TaskStatus.of(task.status).isFinished) return close(task)
        try {
            store.update(task.id, TaskWrites.completion(false))
            errorMessage = null
            load()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            errorMessage = error.workMessage()
        }
    }

    suspend fun close(task: CrmTaskWire) {
        // A second close for an id already in flight returns at once.
        if (task.id in closing) return
        closing = closing + task.id
        // The finally step removes the id on success or failure. After a successful load the task
        // is finished and stays filtered out. After a failure it reappears.
        try {
            store.update(task.id, TaskWrites.completion(true))
            errorMessage = null
            haptic.fire(Haptic.SUCCESS)
            load()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            errorMessage = error.workMessage()
        } finally { closing = closing - task.id }
    }

    suspend fun decide(task: CrmTaskWire, accepted: Boolean) {
        try {
            val updated = store.update(task.id, TaskWrites.proposalDecision(accepted))
            // Accepting swaps in the task returned by the store. Rejecting drops it locally
            // without a reload.
            tasks = if (accepted) tasks.map { if (it.id == task.id) updated else it } else tasks.filterNot { it.id == task.id }
            errorMessage = null
            haptic.fire(if (accepted) Haptic.SUCCESS else Haptic.DESTRUCTIVE)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            errorMessage = error.workMessage()
        }
    }

    internal suspend fun create(draft: TaskDraft) {
        // A draft that cannot be saved returns without any call and leaves errorMessage untouched.
        if (!draft.canSave) return
        try {
            client.call(WorkRoutes.createTask(draft.create(subject, ZoneId.systemDefault())))
            errorMessage = null
            load()
            // The shared store is also asked to refresh, after this subject's list has reloaded.
            store.refreshMine()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            errorMessage = error.workMessage()
        }
    }
}
