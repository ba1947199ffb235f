package work.starlings.android.workspace.work

import java.util.concurrent.CancellationException

import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CrmRecentlyClosedItemWire
import work.starlings.contracts.CrmRecentlyClosedKind

/** Reopen a recently-closed item: put a closed task back to open, or reopen a
 *  closed issue. An issue item without its issue is left alone. */
internal suspend fun WorkStore.reopen(item: CrmRecentlyClosedItemWire) {
    try {
        when (item.kind) {
            // A task reopens by setting its completion to false.
            CrmRecentlyClosedKind.TASK -> client.call(
                WorkRoutes.updateTask(item.id, TaskWrites.completion(false)),
            )
            CrmRecentlyClosedKind.ISSUE -> {
                // Without issue detail there is nothing to build the state change from. Returning
                // here also skips the error reset and the refresh.
                val detail = item.issue ?: return
                client.call(
                    WorkExtraRoutes.updateIssue(
                        IssueWrites.stateChange(IssueStateChange.REOPEN, detail, item.projectId),
                    ),
                )
            }
        }
        errorMessage = null
        refreshMine()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        errorMessage = e.workMessage()
    }
}
