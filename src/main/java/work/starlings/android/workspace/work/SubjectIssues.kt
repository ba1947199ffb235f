package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmGithubRepo
import work.starlings.contracts.CrmIssueWire

/**
 * Work surface listing the subject's GitHub issues. A linked subject gets a
 * search field, the filter bar and the issue section; a subject known to be
 * unlinked gets a footer that opens the repo picker.
 */
@Composable
fun SubjectIssuesPane(
    store: WorkStore,
    state: SubjectIssuesState,
    subject: SubjectRef,
    onOpen: (CrmIssueWire) -> Unit,
) {
    val strings = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    var repoPickerOpen by remember { mutableStateOf(false) }
    val query = state.filter.query(subject.id)
    // Reload whenever the query changes; the short delay debounces typing.
    LaunchedEffect(query) {
        // A new query cancels this coroutine during the delay, so only a query held for 120 ms
        // reaches load; the first composition also loads after the same delay.
        delay(120)
        state.load()
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Order matters: a linked subject takes the first branch even when known is also set.
        when {
            state.linked -> {
                item {
                    Column(
                        Modifier.padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Edits replace the filter with a copy, keeping its other fields.
                        StarlingsField(
                            state.filter.search,
                            { state.filter = state.filter.copy(search = it) },
                            strings.getString(R.string.work_filter_these_issues),
                        )
                        IssueFilterBar(state.filter, state.issues) { state.filter = it }
                    }
                }
                item {
                    WorkSection(
                        footer = strings.getString(R.string.work_issues_footer),
                        content = {
                            issuesSectionContent(state, strings, scope, store, subject, onOpen, this)
                        },
                    )
                }
            }
            // The link prompt needs both a known state and no load in flight; anything else shows
            // the loading placeholder.
            state.known && !state.loading -> item {
                WorkSection(
                    footer = strings.getString(R.string.work_link_repo_footer),
                    content = {
                        linkRepoFooter(strings, subject, { repoPickerOpen = true }, this)
                    },
                )
            }
            else -> item { WorkLoading() }
        }
        // Trailing 110 dp of empty space, added after every branch.
        item { Spacer(Modifier.height(110.dp)) }
    }

    if (repoPickerOpen) {
        RepoPickerSheet(
            store = store,
            subjectId = subject.id,
            onDismiss = { repoPickerOpen = false },
            onLinked = { _ ->
                repoPickerOpen = false
                scope.launch {
                    // Reload after linking so the pane reflects the newly linked repo.
                    state.load()
                }
            },
        )
    }
}

/**
 * In-context sheet for linking a repo; the search narrows the list by the
 * repo's full name.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RepoPickerSheet(
    store: WorkStore,
    subjectId: String,
    onDismiss: () -> Unit,
    onLinked: (CrmGithubRepo) -> Unit,
) {
    val strings = LocalContext.current.resources
    var repos by remember { mutableStateOf<List<CrmGithubRepo>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    // Runs once each time the sheet enters composition, so reopening the picker fetches the repos
    // again.
    LaunchedEffect(Unit) {
        // Any failure from the repo fetch becomes an empty list, so the sheet then shows the
        // no-repos notice rather than an error.
        repos = runCatching { store.api().listGithubRepos().items }.getOrDefault(emptyList())
        loading = false
    }
    // Recomputed only when the repo list or the query changes.
    val filtered = remember(repos, query) {
        // The query is trimmed, so a whitespace-only query shows every repo; otherwise matching is
        // a case-insensitive substring of the full name.
        val needle = query.trim()
        if (needle.isEmpty()) repos else repos.filter { it.fullName.contains(needle, ignoreCase = true) }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(strings.getString(R.string.work_pick_repo), style = Starlings.typography.h2)
            Text(
                strings.getString(R.string.work_connected_account_footer),
                style = Starlings.typography.caption,
                color = Starlings.colors.inkFaint,
            )
            StarlingsField(
                value = query,
                onChange = { query = it },
                label = strings.getString(R.string.work_filter_repos),
            )
            when {
                // While loading, an empty keyed list stands in for the results, so the no-repos
                // notice never flashes before the fetch completes.
                loading -> LazyListKeyed("pick-repo-loading", emptyList<Unit>()) { _, _ -> }
                filtered.isEmpty() -> WorkNotice(strings.getString(R.string.work_no_repos))
                else -> LazyListKeyed(
                    keyPrefix = "pick-repo-list",
                    items = filtered,
                    modifier = Modifier.heightIn(max = 420.dp),
                    spacing = 6.dp,
                ) { repo, _ ->
                    GhoulListRow(
                        title = repo.fullName,
                        trailing = { SfIcon(IconNames.CHEVRON_R, size = 12.dp, tint = Starlings.colors.inkFaint) },
                        onClick = {
                            onLinked(repo)
                            onDismiss()
                        },
                    )
                }
            }
        }
    }
}
