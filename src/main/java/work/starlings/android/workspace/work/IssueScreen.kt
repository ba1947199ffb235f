package work.starlings.android.workspace.work

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.util.concurrent.CancellationException
import work.starlings.android.R
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkTopBar
import work.starlings.contracts.CrmIssueWire

// Loads one issue and shows the issue screen once it has arrived; until then shows a top bar
// with a section that holds the error notice or the placeholder rows.
@Composable
fun IssueDoor(
    store: WorkStore,
    owner: String,
    repo: String,
    number: Long,
    projectId: String?,
    onBack: () -> Unit,
) {
    val colors = Starlings.colors
    // Keyed on owner, repo and number, so a different issue starts empty with no stale error;
    // projectId is not a key and does not reload.
    val wire = remember(owner, repo, number) { mutableStateOf<CrmIssueWire?>(null) }
    val error = remember(owner, repo, number) { mutableStateOf<String?>(null) }
    LaunchedEffect(owner, repo, number) {
        try {
            val thread = IssueThread
            wire.value = thread.row(store.client.call(WorkExtraRoutes.issue(owner, repo, number)).issue)
        } catch (cause: Exception) {
            // Cancellation is rethrown so that leaving the screen or switching issues stops the
            // load without it being shown as an error message.
            if (cause is CancellationException) {
                throw cause
            }
            error.value = workMessage(cause)
        }
    }
    val current = wire.value
    // Once the issue has arrived it replaces the loading layout entirely.
    if (current != null) {
        IssueScreen(store, current, projectId, onBack)
        return
    }
    Column(modifier = Modifier.fillMaxSize().background(colors.canvas)) {
        // Title reads like "app#12" for repo "app" and number 12.
        WorkTopBar(
            title = "$repo#$number",
            back = stringResource(R.string.work_back),
            onBack = onBack,
        )
        WorkSection {
            // Placeholder rows stay until a failure is recorded.
            val failure = error.value
            if (failure != null) WorkErrorNotice(failure) else WorkPlaceholderRows()
        }
    }
}
