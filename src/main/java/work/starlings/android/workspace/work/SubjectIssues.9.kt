package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.R
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkSection
import work.starlings.contracts.CrmGithubRepo

// Content of the RepoPickerSheet: the search field, the error notice, the list of
// already linked repositories and the list of available ones.
// The available list is drawn by availableRepoList, declared with the rest of RepoPickerSheet:
//   @Composable private fun ColumnScope.availableRepoList(resources: Resources, loading: MutableState<Boolean>, scope: CoroutineScope, store: WorkStore, subjectName: String, onLinked: (CrmGithubRepo) -> Unit, linkedRepos: MutableState<List<CrmGithubRepo>>, tokenMissing: MutableState<Boolean>, errorMessage: MutableState<String?>, palette: StarlingsPalette, linkBusy: MutableState<Boolean>, searchText: MutableState<String>)
@Composable
private fun ColumnScope.RepoPickerSheetContent(
    resources: Resources,
    searchText: MutableState<String>,
    errorMessage: MutableState<String?>,
    linkedRepos: MutableState<List<CrmGithubRepo>>,
    palette: StarlingsPalette,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    store: WorkStore,
    subjectName: String,
    onLinked: (CrmGithubRepo) -> Unit,
    tokenMissing: MutableState<Boolean>,
    linkBusy: MutableState<Boolean>,
) {
    Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
        // Every keystroke is written back to searchText, the same state handed to
        // availableRepoList below.
        StarlingsField(
            value = searchText.value,
            onValueChange = { value -> searchText.value = value },
            placeholder = resources.getString(R.string.work_search),
        )
    }
    // The notice shows only while errorMessage is non-null. Setting it back to null hides it.
    errorMessage.value?.let { message ->
        WorkSection { WorkErrorNotice(message) }
    }

    // The whole section, header included, is left out while no repository is linked.
    if (linkedRepos.value.isNotEmpty()) {
        WorkSection(
            header = {
                WorkHeaderTitle(resources.getString(R.string.work_already_linked))
            },
        ) {
            // A divider goes only between rows, never above the first one.
            linkedRepos.value.forEachIndexed { index, repo ->
                if (index > 0) WorkDivider()
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 11.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A star marks the primary repository and a link icon marks the rest. The icon
                    // has no content description because the text beside it names the repository.
                    Icon(
                        imageVector = if (repo.isPrimary) Icons.Filled.Star else Icons.Filled.Link,
                        contentDescription = null,
                        tint = palette.secondary,
                        modifier = Modifier.size(18.dp),
                    )
                    // The text joins owner and repo with a slash, so owner "a" and repo "b" show
                    // as "a/b".
                    Text(
                        text = "${repo.owner}/${repo.repo}",
                        color = palette.primary,
                        style = StarlingsType.body,
                    )
                }
            }
        }
    }

    // This section always shows, even when the linked section above is hidden.
    WorkSection(
        header = {
            WorkHeaderTitle(resources.getString(R.string.work_available_repos))
        },
    ) {
        // Arguments are positional and follow availableRepoList's parameter order, not this
        // function's. loading, tokenMissing and linkBusy are all MutableState<Boolean>, so
        // swapping two of them still compiles.
        availableRepoList(
            resources,
            loading,
            scope,
            store,
            subjectName,
            onLinked,
            linkedRepos,
            tokenMissing,
            errorMessage,
            palette,
            linkBusy,
            searchText,
        )
    }
}
