package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.R
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.contracts.CrmGithubRepo

/**
 * The repo picker's rows: tapping a repo links it. Rows are disabled while a link is pending
 * and for repos that are already linked.
 */
@Suppress("FunctionName", "FunctionParameterNaming", "LongMethod", "LongParameterList")
@Composable
private fun ColumnScope.repoPickerRows(
    resources: Resources,
    query: MutableState<String>,
    repos: MutableState<List<CrmGithubRepo>>,
    linked: MutableState<List<CrmGithubRepo>>,
    loading: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    error: MutableState<String?>,
    store: WorkStore,
    scope: CoroutineScope,
    subjectId: String,
    onChanged: (CrmGithubRepo) -> Unit,
    palette: StarlingsPalette,
) {
    repoPickerRepos(repos).forEachIndexed { index, repo ->
        if (index > 0) WorkDivider()
        // Linked status is matched on owner and repo name, not on id, so an entry in the linked
        // list counts even when its id differs from the picker's.
        val isLinked = repoPickerLinked(linked).any { it.owner == repo.owner && it.repo == repo.repo }
        // Rows accept taps only while no link is pending for any repo, so at most one link is
        // started at a time.
        val enabled = repoPickerSelectedId(selectedId) == null && !isLinked
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(enabled = enabled, role = Role.Button) {
                    repoPickerLink(scope, selectedId, store, subjectId, onChanged, linked, error, repo)
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 takes the leftover width, which keeps the spinner against the trailing
            // edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "${repo.owner}/${repo.repo}",
                    color = palette.primary.copy(alpha = if (enabled) 1f else 0.45f),
                    style = StarlingsType.body,
                )
                // A null or empty label is skipped, so the row keeps its single-line height.
                repo.label?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = palette.secondary, style = StarlingsType.caption)
                }
            }
            // The spinner appears only on the row whose id equals the pending selection. All other
            // rows stay dimmed without it.
            if (repoPickerSelectedId(selectedId) == repo.id) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = palette.secondary,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
    // The placeholder appears only while loading with nothing to show. Once any repos arrive, the
    // real rows replace it even if loading continues.
    if (repoPickerRepos(repos).isEmpty() && repoPickerLoading(loading)) WorkPlaceholderRows()
    // The empty note waits until loading ends, so it never shows alongside the placeholder.
    if (repoPickerRepos(repos).isEmpty() && !repoPickerLoading(loading)) {
        WorkNote(
            resources.getString(
                if (repoPickerQuery(query).isEmpty()) {
                    R.string.work_no_repos_available
                } else {
                    R.string.work_no_repos_match
                },
            ),
        )
    }
}

private fun setIssueFilterText(
    filter: MutableState<String>,
    value: String,
) {
    filter.value = value
}

private fun setNewIssueTitle(
    title: MutableState<String>,
    value: String,
) {
    title.value = value
}

private fun setNewIssueBody(
    body: MutableState<String>,
    value: String,
) {
    body.value = value
}

private fun setNewIssueDetail(
    detail: MutableState<String>,
    value: String,
) {
    detail.value = value
}

private fun setNewIssueFacets(
    facets: MutableState<IssueFacets>,
    value: IssueFacets,
) {
    facets.value = value
}

private fun setNewIssueAssignees(
    assignees: MutableState<List<String>>,
    value: List<String>,
) {
    assignees.value = value
}

private fun setNewIssueLabels(
    labels: MutableState<List<String>>,
    value: List<String>,
) {
    labels.value = value
}

private fun setNewIssueMilestone(
    milestone: MutableState<Long?>,
    value: Long?,
) {
    milestone.value = value
}

private fun setRepoPickerQuery(
    query: MutableState<String>,
    value: String,
) {
    query.value = value
}

private fun setRepoPickerRepos(
    repos: MutableState<List<CrmGithubRepo>>,
    value: List<CrmGithubRepo>,
) {
    repos.value = value
}

private fun setRepoPickerLinked(
    linked: MutableState<List<CrmGithubRepo>>,
    value: List<CrmGithubRepo>,
) {
    linked.value = value
}

/**
 * Setting null clears the pending link, which re-enables every unlinked row.
 */
private fun setRepoPickerSelected(
    selectedId: MutableState<String?>,
    value: String?,
) {
    selectedId.value = value
}

private fun setRepoPickerError(
    error: MutableState<String?>,
    value: String?,
) {
    error.value = value
}
