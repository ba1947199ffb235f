package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import work.starlings.android.R
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.CrmGithubRepo

@Composable
fun RepoPickerSheet(store: WorkStore, projectId: String, onDismiss: () -> Unit, onLinked: (CrmGithubRepo) -> Unit) {
    val context = LocalContext.current
    val strings: Resources = context.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<CrmGithubRepo>>(emptyList()) }
    var linked by remember { mutableStateOf<List<CrmGithubRepo>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var pendingFullName by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(projectId) {
        // A failed load of the linked repos falls back to an empty list and shows no error.
        linked = runCatching { store.client.call(WorkExtraRoutes.projectRepos(projectId)).repos }
            .getOrElse { emptyList() }
    }
    // Keyed on query, so each change cancels the running search; the delay then acts as the
    // debounce. It also runs once on open with the empty query.
    LaunchedEffect(query) {
        // Debounce keystrokes before searching GitHub.
        delay(180)
        loading = true
        try {
            results = store.client.call(WorkExtraRoutes.githubRepos(query)).repos
            error = null
        } catch (throwable: Exception) {
            // Rethrow cancellation, because a newer keystroke restarts this effect; swallowing it
            // would let a stale search overwrite results and error.
            if (throwable is CancellationException) throw throwable
            results = emptyList()
            error = throwable.workMessage()
        } finally {
            // Runs on cancellation too, so loading is false until the next search passes its
            // delay.
            loading = false
        }
    }

    WorkSheet(
        title = strings.getString(R.string.work_link_github),
        dismiss = strings.getString(R.string.work_cancel),
        onDismiss = onDismiss,
    ) {
        LazyColumn {
            repoPickerContent(
                strings = strings,
                query = query,
                error = error,
                linked = linked,
                colors = colors,
                results = results,
                scope = scope,
                store = store,
                projectId = projectId,
                onLinked = onLinked,
                pendingFullName = pendingFullName,
                loading = loading,
            )
        }
    }
}

private fun clearFlag(ref: Ref.BooleanRef) {
    ref.element = false
}
