/*
 * Three private Compose section builders for a lead editor, each adding rows to the caller's
 * column. The caller owns every MutableState passed in, and these sections only read it and hand
 * write callbacks to child widgets. The relation section feeds a picker whose search goes through
 * the store. The repo section lists linked repositories above an action that opens a picker. The
 * plan notice section shows a row flagged from the store's subject state.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.contracts.CrmGithubRepo

/**
 * The picker is disabled while loading is true.
 */
@Composable
private fun ColumnScope.subjectRelationSection(
    resources: Resources,
    store: WorkStore,
    loading: Boolean,
    relationsState: MutableState<List<Relation>>,
) {
    val searchLabel = resources.getString(R.string.work_search_contacts)
    val noMatchesLabel = resources.getString(R.string.work_no_matches)
    val relations = subjectRelations(relationsState)
    // remember has no keys, so the lambda keeps the first relationsState it saw; callers must pass
    // the same state instance on every recomposition.
    val onValueChange = remember { { list: List<Relation> -> setRelations(relationsState, list) } }
    // Search is delegated to the store through the lead search wrapper.
    val onSearch = remember(store) { LeadSubjectSearch(store) }
    RelationPicker(
        label = searchLabel,
        noMatchesLabel = noMatchesLabel,
        value = relations,
        onValueChange = onValueChange,
        onSearch = onSearch,
        enabled = !loading,
    )
}

@Composable
private fun ColumnScope.subjectRepoSection(
    resources: Resources,
    repoState: MutableState<List<CrmGithubRepo>>,
    palette: StarlingsPalette,
    pickerOpenState: MutableState<Boolean>,
) {
    // Each repo adds a text row and a divider, so three repos give three dividers; an empty list
    // shows only the link action.
    for (repo in subjectRepos(repoState)) {
        Text(
            text = "@${repo.owner}/${repo.repo}",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            color = palette.primary,
            style = StarlingsType.body,
        )
        WorkDivider()
    }
    val linkLabel = resources.getString(R.string.work_link_github_repository)
    // Like the relation callback, this lambda keeps the first pickerOpenState instance it was
    // created with.
    val onLink = remember { { setPickerOpen(pickerOpenState, true) } }
    WorkActionRow(linkLabel, onLink, dockAbove = true)
}

@Composable
private fun ColumnScope.subjectPlanNoticeSection(
    text: String,
    store: WorkStore,
) {
    // The admin flag is read from store.subjectState on each recomposition of this section.
    WorkspacePlanNoticeRow(text, WorkspacePlanNotice.isAdmin(store.subjectState))
}
