package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.contracts.CrmGithubRepo
import work.starlings.contracts.CrmProjectRepoCreate
import work.starlings.contracts.Patch

// Links a chosen repo to the project in the background and reports the outcome
// through onLinked or the error state.
private fun repoPickerSheetLink(
    scope: CoroutineScope,
    linkingState: MutableState<String?>,
    store: WorkStore,
    projectId: String,
    onLinked: (CrmGithubRepo) -> Unit,
    linkedRepos: MutableState<List<CrmGithubRepo>>,
    errorState: MutableState<String?>,
    repo: CrmGithubRepo,
) {
    // One link at a time; requests while a link is in flight are ignored.
    if (linkingState.value != null) return
    // Set before launching, so a second request arriving before the coroutine starts is already
    // rejected.
    linkingState.value = repo.id
    scope.launch {
        try {
            // Null label or milestone become Omit, not a value; the last flag is true only when no
            // repos are linked yet.
            val body = CrmProjectRepoCreate(
                projectId,
                repo.owner,
                repo.repo,
                repo.label?.let { Patch.Value(it) } ?: Patch.Omit,
                repo.milestone?.let { Patch.Value(it) } ?: Patch.Omit,
                linkedRepos.value.isEmpty(),
            )
            val resp = store.client.call(WorkExtraRoutes.addProjectRepo(body))
            onLinked(resp.repo)
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled scope ends the coroutine instead of showing
            // up as a link error.
            if (e is CancellationException) throw e
            errorState.value = e.workMessage()
        } finally {
            // Cleared on success, error and cancellation alike, so linking is never left locked.
            linkingState.value = null
        }
    }
}
