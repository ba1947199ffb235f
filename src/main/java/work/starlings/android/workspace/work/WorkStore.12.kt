package work.starlings.android.workspace.work

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.Haptic
import work.starlings.contracts.CrmMyTaskWire
import work.starlings.contracts.CrmTaskResponse
import work.starlings.contracts.CrmTaskUpdate
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.CrmTasksResponse

class WorkStore(private val scope: CoroutineScope) {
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
        val response = client.call(WorkRoutes.updateTask(id, update)) as CrmTaskResponse
        // The refresh is not awaited, so the caller gets the updated task without waiting for the
        // lists to reload.
        scope.launch { refreshMine() }
        return response.task
    }

    /** Read one task. */
    suspend fun readTask(id: String): CrmTaskWire = (client.call(WorkRoutes.task(id)) as CrmTaskResponse).task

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
                partnerOrganizationId = keys.partnerOrganizationId,
                meetingId = keys.meetingId,
            ),
        ) as CrmTasksResponse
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

    companion object
}
