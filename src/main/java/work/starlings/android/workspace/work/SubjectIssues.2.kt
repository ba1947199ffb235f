/*
 * Renders a subject's issues in a Compose pane, or a prompt to link a repository when the subject
 * has none. The issue state and the link-panel flag are remembered under subject.id, so changing
 * subject discards the list, filter and panel flag. A LaunchedEffect keyed the same way starts the
 * first load. Load-more taps and post-link reloads run in a coroutine scope tied to this
 * composition.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.Locale
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmIssueWire

@Composable
fun SubjectIssuesPane(
    api: WorkApi,
    store: WorkStore,
    subject: SubjectRef,
    onIssueClick: (CrmIssueWire) -> Unit,
) {
    val resources = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    // A new subject.id gets a fresh state with a default IssueFilter, so the previous subject's
    // issues never show under the new one.
    val state = remember(subject.id) { SubjectIssuesState(filter = IssueFilter()) }
    // Reruns whenever subject.id changes. Subjects without a repo skip loading, so their state
    // stays empty.
    LaunchedEffect(subject.id) {
        if (subject.hasRepo) {
            reloadIssues(state)
        }
    }
    // Keyed on subject.id as well, so an open link panel closes when the subject changes.
    var linkRepoVisible by remember(subject.id) { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth()) {
        if (subject.hasRepo) {
            WorkSection {
                val shown = state.shown
                // Dividers go only between rows, since index 0 gets none. Three issues therefore
                // produce two dividers.
                shown.forEachIndexed { index, wire ->
                    if (index > 0) {
                        WorkDivider()
                    }
                    WorkRowMenu(issueStateMenu(resources, store, wire, subject.id)) { openMenu ->
                        MineIssueRow(wire, openMenu, { onIssueClick(wire) })
                    }
                }
                if (state.hasMore) {
                    // Prevents a divider above the load-more action when no issue rows precede it.
                    if (shown.isNotEmpty()) {
                        WorkDivider()
                    }
                    // While a page loads, the row shows the loading text and is disabled, so
                    // repeated taps can't start overlapping loads.
                    WorkActionRow(
                        resources.getString(
                            if (state.loadingMore) R.string.work_loading else R.string.work_load_more_github
                        ),
                        onClick = { scope.launch { loadMoreIssues(state) } },
                        enabled = !state.loadingMore,
                        accent = true,
                    )
                }
                // Placeholders only while the first page is still loading.
                if (state.issues.isEmpty() && state.loading) {
                    WorkPlaceholderRows()
                }
                // The note waits until loading ends. If nothing was loaded, it names the current
                // filter state in lowercase. If issues were loaded but none are shown, it uses the
                // no-match message instead.
                if (shown.isEmpty() && !state.loading) {
                    val note = if (state.issues.isEmpty()) {
                        resources.getString(
                            R.string.work_no_state_issues,
                            stateTitle(resources, state.filter.state).lowercase(Locale.ROOT),
                        )
                    } else {
                        resources.getString(R.string.work_no_issues_match)
                    }
                    WorkNote(note)
                }
            }
        } else {
            WorkSection {
                WorkNote(resources.getString(R.string.work_no_repo_linked, subject.title))
                WorkDivider()
                WorkActionRow(
                    resources.getString(R.string.work_link_repo),
                    onClick = { linkRepoVisible = true },
                    accent = true,
                )
            }
        }
    }
    if (linkRepoVisible) {
        // A successful link closes the panel and reloads issues into the same state object. The
        // value passed to onLinked is not used.
        LinkGithubRepoPanel(
            api = api,
            store = store,
            subject = subject,
            title = resources.getString(R.string.work_link_github_repo_title, subject.title),
            onLinked = { _ ->
                linkRepoVisible = false
                scope.launch { reloadIssues(state) }
            },
            onDismiss = { linkRepoVisible = false },
        )
    }
}
