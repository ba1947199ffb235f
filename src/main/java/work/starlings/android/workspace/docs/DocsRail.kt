/*
 * Renders the documents navigation rail as a pull-to-refresh list of foldable blocks built from a
 * DocsRailState. DocsRail reads the state's summary, folder tree and subject groups, and asks
 * DocsRules for category rows, folder rows and the ordered block list. It then emits one lazy item
 * per block, and each block's folded flag is kept in a FoldStore. Taps become DocsSelection values
 * passed to onOpen, except the graph row, which calls onGraph. Both the retry button and
 * pull-to-refresh call state.load() in a coroutine launched from the composition's scope.
 */
package work.starlings.android.workspace.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Work
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.FoldingSection
import work.starlings.android.ui.NavigationRow
import work.starlings.android.ui.RetryState
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.workspace.FavoriteMenuItem
import work.starlings.android.workspace.FavoriteTargets
import work.starlings.android.workspace.work.SubjectKindNames
import work.starlings.android.workspace.work.LocalKindNames

/**
 * Every derived list below is computed in the composable body rather than remembered, so it is
 * rebuilt on each recomposition from the current state.
 */
@Composable
fun DocsRail(
    state: DocsRailState,
    onGraph: () -> Unit = {},
    onOpen: (DocsSelection) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember keeps one FoldStore for the life of this composition, built from the application
    // context rather than the activity context.
    val store = remember { FoldStore(context.applicationContext) }
    val colors = Starlings.colors

    val error = state.error
    // The failure screen replaces the rail only when no summary has loaded yet. If an earlier load
    // left a summary, a later error is not shown here and the existing rail stays on screen.
    if (error != null && state.summary == null) {
        RetryState(stringResource(R.string.docs_load_failed), error, stringResource(R.string.docs_retry), onRetry = {
            scope.launch { state.load() }
        })
        // Returning here ends the composable, so no rail, refresh box or fold state is composed
        // while the retry screen shows.
        return
    }

    // The WORK call passes an extra true argument that the LIBRARY call leaves at its default.
    // With a null summary both become empty lists, so the rail can still lay out its blocks.
    val categoryWork = state.summary?.let { DocsRules.categories(it, DocsRailHalf.WORK, true) } ?: emptyList()
    val categoryLibrary = state.summary?.let { DocsRules.categories(it, DocsRailHalf.LIBRARY) } ?: emptyList()
    val folders = state.summary?.folders ?: emptyList()
    // Folder rows come from combining the summary's folders with the loaded tree, so either one
    // being empty can change the result.
    val folderRows = DocsRules.folders(folders, state.tree)
    // Blocks known to have nothing to list.
    val knownEmpty = buildSet {
        if (state.projectGroups.isEmpty()) add(DocsBlock.PROJECTS)
        if (state.leadGroups.isEmpty()) add(DocsBlock.LEADS)
        if (state.partnerGroups.isEmpty()) add(DocsBlock.PARTNERS)
        if (folderRows.isEmpty()) add(DocsBlock.FOLDERS)
        if (categoryLibrary.isEmpty()) add(DocsBlock.LIBRARY)
    }
    // EXPLORE and WORK are never put in the empty set. What DocsRules.blocks does with empty
    // blocks, whether hiding or keeping them, is decided there.
    val rules = DocsRules.blocks(empty = knownEmpty)

    // These two labels are read once and handed to every FoldingSection.
    val collapsedLabel = stringResource(R.string.docs_collapsed)
    val expandedLabel = stringResource(R.string.docs_expanded)

    PullToRefreshBox(
        isRefreshing = state.refreshing,
        onRefresh = { scope.launch { state.load() } },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            rules.forEach { (block, rule) ->
                item(key = rule.id) {
                    val kinds = LocalKindNames.current
                    // This when is an expression, so it must cover every DocsBlock. A new block
                    // needs a branch here and in the content when below.
                    val name = when (block) {
                        DocsBlock.EXPLORE -> stringResource(R.string.docs_graph_explore)
                        DocsBlock.WORK -> stringResource(R.string.docs_block_work)
                        // The project and lead titles embed the singular kind name from
                        // LocalKindNames, passed through SubjectKindNames.mid, so they follow the
                        // current kind naming.
                        DocsBlock.PROJECTS -> stringResource(
                            R.string.docs_by_project,
                            SubjectKindNames.mid(kinds.project.singular)
                        )
                        DocsBlock.LEADS -> stringResource(
                            R.string.docs_by_lead,
                            SubjectKindNames.mid(kinds.lead.singular)
                        )
                        DocsBlock.PARTNERS -> stringResource(R.string.docs_by_partner)
                        DocsBlock.FOLDERS -> stringResource(R.string.docs_folders)
                        DocsBlock.LIBRARY -> stringResource(R.string.docs_library)
                    }
                    FoldingSection(
                        title = name,
                        folded = store.folded(rule.key),
                        onFold = { store.set(rule.key, it) },
                        collapsed = collapsedLabel,
                        expanded = expandedLabel,
                    ) {
                        when (block) {
                            DocsBlock.EXPLORE -> NavigationRow(
                                stringResource(R.string.docs_graph_title), Icons.Outlined.Hub, onGraph
                            )
                            DocsBlock.WORK -> {
                                // A missing summary counts as 0 unfiled, which also hides the
                                // Unfiled row.
                                val unfiled = state.summary?.unfiled ?: 0
                                // Each row is Triple(title, icon, count to selection). Recent
                                // carries a null count, and Links shows 0 without a summary. For
                                // example, 3 unfiled and two work categories give five rows:
                                // Recent, Links, Unfiled, then the two categories.
                                val rows = buildList {
                                    add(
                                        Triple(
                                            stringResource(R.string.docs_recent),
                                            Icons.Filled.Schedule,
                                            null to DocsSelection.Recent
                                        )
                                    )
                                    add(
                                        Triple(
                                            stringResource(R.string.docs_links),
                                            Icons.Filled.Link,
                                            (state.summary?.links ?: 0) to DocsSelection.Links
                                        )
                                    )
                                    // Unfiled sits before the categories, and only when there is any.
                                    if (unfiled > 0) {
                                        add(
                                            Triple(
                                                stringResource(R.string.docs_unfiled),
                                                Icons.Filled.MoveToInbox,
                                                unfiled to DocsSelection.Unfiled
                                            )
                                        )
                                    }
                                    categoryWork.forEach { category ->
                                        add(
                                            Triple(
                                                category.label,
                                                Icons.Outlined.LocalOffer,
                                                category.count to DocsSelection.Category(
                                                    category.category, DocsRailHalf.WORK
                                                )
                                            )
                                        )
                                    }
                                }
                                // Every row except the last gets a divider, so with five rows,
                                // indices 0 to 3 draw one.
                                rows.forEachIndexed { index, (title, icon, payload) ->
                                    NavigationRow(
                                        title, icon, { onOpen(payload.second) },
                                        count = payload.first, divider = index < rows.lastIndex
                                    )
                                }
                            }
                            // Projects, leads and partners share one renderer and differ only in
                            // icon. An empty group list draws no rows inside the section.
                            DocsBlock.PROJECTS -> SubjectRows(state.projectGroups, Icons.Outlined.Folder, onOpen)
                            DocsBlock.LEADS -> SubjectRows(state.leadGroups, Icons.Filled.Work, onOpen)
                            DocsBlock.PARTNERS -> SubjectRows(state.partnerGroups, Icons.Filled.Business, onOpen)
                            DocsBlock.FOLDERS -> folderRows.forEachIndexed { index, folder ->
                                // The favourites menu only appears where the folder resolves
                                // in the loaded tree.
                                val stored = state.tree.firstOrNull { it.path == folder.path }
                                NavigationRow(
                                    folder.title, Icons.Filled.Folder,
                                    { onOpen(DocsSelection.Folder(folder.path, folder.title)) },
                                    count = folder.count, divider = index < folderRows.lastIndex,
                                    menuLabel = stringResource(R.string.more),
                                    menu = if (stored != null) {
                                        { dismiss -> FavoriteMenuItem(FavoriteTargets.folder(stored.id), dismiss) }
                                    } else null,
                                )
                            }
                            DocsBlock.LIBRARY -> {
                                // When there are no library categories, a footnote explains this,
                                // and the loop below draws nothing. LIBRARY is then also in the
                                // empty set given to DocsRules.blocks.
                                if (categoryLibrary.isEmpty()) {
                                    Box(Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
                                        contentAlignment = Alignment.TopStart) {
                                        Text(
                                            stringResource(R.string.docs_library_empty),
                                            color = colors.secondary,
                                            style = StarlingsType.footnote,
                                        )
                                    }
                                }
                                // Library categories open with DocsRailHalf.LIBRARY, so a category
                                // label that also appears under WORK still leads to a distinct
                                // selection.
                                categoryLibrary.forEachIndexed { index, category ->
                                    NavigationRow(
                                        category.label, Icons.Outlined.LocalOffer,
                                        { onOpen(DocsSelection.Category(category.category, DocsRailHalf.LIBRARY)) },
                                        count = category.count, divider = index < categoryLibrary.lastIndex
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one row per group, showing the subject's title and the group's count. A tap opens a
 * Subject selection built from the group's docsKind and the subject's id and title. Dividers
 * follow every row but the last, and an empty list renders nothing.
 */
@Composable
private fun SubjectRows(
    groups: List<DocsSubjectGroup>,
    icon: ImageVector,
    onOpen: (DocsSelection) -> Unit,
) {
    groups.forEachIndexed { index, group ->
        NavigationRow(
            title = group.subject.title,
            icon = icon,
            onClick = {
                onOpen(
                    DocsSelection.Subject(
                        kind = group.docsKind,
                        id = group.subject.id,
                        title = group.subject.title,
                    )
                )
            },
            count = group.count,
            divider = index < groups.lastIndex,
        )
    }
}
