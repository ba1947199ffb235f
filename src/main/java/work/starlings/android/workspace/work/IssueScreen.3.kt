/*
 * Holds the editable state of one issue screen and sends issue updates through the store's client.
 * All state is keyed on owner, repo and number, so opening another issue resets it. Updates run
 * one at a time on the composition's scope, and their results or error messages are written back
 * into that state.
 */
package work.starlings.android.workspace.work

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.contracts.CrmIssueDetailWire
import work.starlings.contracts.CrmIssueUpdate
import work.starlings.contracts.CrmIssueWire

@Composable
fun IssueScreen(
    store: WorkStore,
    owner: String,
    repo: String,
    number: Int,
    frame: TaskFrame,
    onFrameChange: (TaskFrame) -> Unit,
    onOpenUrl: (String) -> Unit,
    modifier: Modifier = Modifier,
    initial: CrmIssueDetailWire? = null,
) {
    // This is seeded from initial only when the key changes, so a new initial for the same issue
    // is ignored.
    val detail = remember(owner, repo, number) { mutableStateOf(initial) }
    val error = remember(owner, repo, number) { mutableStateOf<String?>(null) }
    val working = remember(owner, repo, number) { mutableStateOf(false) }
    val comment = remember(owner, repo, number) { mutableStateOf("") }
    val saving = remember(owner, repo, number) { mutableStateOf(false) }
    val facets = remember(owner, repo, number) { mutableStateOf(frame.issueFacets) }
    val closedOpen = remember(owner, repo, number) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Starts an update unless one is already running; on success it replaces the detail,
    // clears the comment and error and refreshes the user's issues.
    fun write(update: CrmIssueUpdate) {
        // A second request made while one is still running is dropped, not queued.
        if (working.value) return
        working.value = true
        scope.launch {
            try {
                val response = store.client.call(WorkExtraRoutes.updateIssue(update))
                detail.value = response.issue
                comment.value = ""
                error.value = null
                store.refreshMine()
            } catch (exc: Exception) {
                // Cancellation is rethrown so that leaving the screen stops the call without
                // showing an error.
                if (exc is CancellationException) throw exc
                error.value = workMessage(exc)
            } finally {
                working.value = false
            }
        }
    }

    // The issue's own owner, repo and number address the update.
    fun base(issue: CrmIssueWire, value: String): CrmIssueUpdate =
        CrmIssueUpdate(issue.owner, issue.repo, issue.number, value)
}
