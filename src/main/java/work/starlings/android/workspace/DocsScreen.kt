/*
 * Shows the Docs screen as a stack of pages over a root page: an empty stack shows the search
 * field and rail, and the top entry otherwise picks a shelf list, the graph, or a reader, each
 * under a bar with a back arrow. Taps, workspace routes and the back gesture push, pop or clear
 * that stack. A single optional sheet state opens either the link-save sheet or the new-document
 * sheet, and the pushed selection it holds passes through DocsFiling to choose the folder and
 * subjects. A successful save or create pushes the new document's reader, bumps a revision counter
 * that the open lists take as input, and reloads the rail only when the sheet was opened with no
 * selection.
 */
package work.starlings.android.workspace

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.ui.ProminentIconButton
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.toast
import work.starlings.android.ui.ToastTone
import work.starlings.android.workspace.docs.DocsCreateDocument
import work.starlings.android.workspace.docs.DocsData
import work.starlings.android.workspace.docs.DocsFiling
import work.starlings.android.workspace.docs.DocsRailState
import work.starlings.android.workspace.docs.DocsRoute
import work.starlings.android.workspace.docs.DocsSelection
import work.starlings.android.workspace.docs.DocsGraphPane
import work.starlings.android.workspace.docs.DocsListPage
import work.starlings.android.workspace.docs.DocsRail
import work.starlings.android.workspace.docs.DocsReader
import work.starlings.android.workspace.docs.LinkSaveSheet
import work.starlings.android.workspace.docs.NewDocumentSheet
import work.starlings.android.workspace.docs.docsSelectionTitle
import work.starlings.android.workspace.home.HomeRecents
import work.starlings.android.workspace.home.RecentRows
import work.starlings.android.workspace.team.TeamMedia

/** Docs: a navigation rail of the workspace's shelves beside the records they hold, reachable
 *  one level at a time — the search field narrows the whole workspace, and a tapped shelf opens
 *  its records full-width, pushed with a back arrow. A created or saved document opens straight
 *  into reading. [DocsFiling] decides where a document files and which actions a page offers. */
@Composable
fun DocsScreen(account: OwnerAccount) {
    val colors = Starlings.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the account, so switching accounts builds a new DocsData, and through the key below
    // a new rail that loads again. The email is read inside a lambda, so each call sees the
    // current session rather than the one at construction.
    val data = remember(account) {
        DocsData(account.client, account.snapshots, TeamMedia(account)) {
            account.session.credentials()?.email
        }
    }
    val rail = remember(data) { DocsRailState(data) }
    // An empty stack means the root page, and the last entry is what is drawn. The stack and the
    // sheet use plain remember, so unlike the saveable query they do not survive activity
    // recreation.
    val stack = remember { mutableStateListOf<DocsPage>() }
    var query by rememberSaveable { mutableStateOf("") }
    var sheet by remember { mutableStateOf<DocsSheet?>(null) }
    // Bumped on a save or create so the open lists reload and show the new document.
    var docsRevision by remember { mutableIntStateOf(0) }

    // Load once per rail, not per recomposition.
    LaunchedEffect(rail) { rail.load() }

    // Intercept back only when a record is open over the rail.
    BackHandler(enabled = stack.isNotEmpty()) { stack.removeAt(stack.lastIndex) }

    // Always pushes on top of whatever is open, so back from a reader returns to the list or graph
    // it came from. Opening the same document twice pushes two entries.
    val openDocument: (id: String, title: String) -> Unit = { id, title ->
        stack.add(DocsPage.Read(id = id, title = title))
    }

    // Hold a folder route until the rail's tree can resolve it; the tree may still be loading
    // the first time the screen opens.
    var pendingFolder by remember { mutableStateOf<DocsRoute.Folder?>(null) }

    // Workspace routes addressed to Docs arrive here.
    rememberWorkspaceRoute(MemberSurface.DOCS) { path ->
        when (val route = DocsRoute.parse(path)) {
            // A path DocsRoute cannot parse is ignored and leaves the stack as it was.
            null -> Unit
            DocsRoute.Rail -> stack.clear()
            is DocsRoute.Document -> {
                // The routed document replaces the whole stack, so back goes straight to the root.
                // It opens with an empty title until the reader's load callback below fills it in.
                stack.clear()
                openDocument(route.id, "")
            }
            is DocsRoute.Folder -> pendingFolder = route
            DocsRoute.NewDocument -> {
                // A fresh document files in the work shelf, not wherever the reader had
                // drilled; clear so the Create that follows lands there.
                stack.clear()
                // A null selection makes the sheet file under the work shelf, as at the root.
                sheet = DocsSheet(null, false)
            }
        }
    }

    // Apply once the rail can place it. A folder the loaded tree doesn't contain is dropped;
    // only an empty tree keeps the route waiting.
    LaunchedEffect(pendingFolder, rail.tree) {
        val route = pendingFolder ?: return@LaunchedEffect
        // The effect reruns whenever the route or the tree changes. For example, a route that
        // arrives while the tree is still empty and does not resolve is kept, and the next tree
        // update tries it again.
        val selection = DocsRoute.folder(route, rail.tree)
        if (selection != null) {
            pendingFolder = null
            stack.clear()
            // A resolved folder replaces the stack with a single list page, so back returns to the
            // root.
            stack.add(DocsPage.List(selection))
        } else if (rail.tree.isNotEmpty()) {
            pendingFolder = null
        }
    }

    // stringResource is composable and cannot be called inside the create coroutine, so the
    // message is read here during composition.
    val createdFrom = stringResource(R.string.docs_created_from)

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.canvas),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null top, meaning an empty stack, selects the root page.
        when (val page = stack.lastOrNull()) {
            // Root: the search field over the rail. A non-empty query swaps the rail for one
            // full-width search list, so a no-result search is an empty list.
            null -> {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.docs_title),
                        Modifier.weight(1f),
                        color = colors.primary,
                        style = StarlingsType.largeTitle,
                    )
                    // At the root both actions are offered, with no selection to file under.
                    CreateActions(
                        canSaveLink = true,
                        canCreate = true,
                        onSaveLink = { sheet = DocsSheet(null, true) },
                        onCreate = { sheet = DocsSheet(null, false) },
                    )
                }
                Box(
                    Modifier.padding(horizontal = 16.dp).padding(bottom = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The trailing inset grows to 32.dp exactly when the clear button below is
                    // drawn over the field's end.
                    StarlingsField(
                        query,
                        { query = it },
                        stringResource(R.string.docs_search),
                        trailingInset = if (query.isEmpty()) 0.dp else 32.dp,
                    )
                    if (query.isNotEmpty()) {
                        // Placed at the box's center end, so it sits over the field's trailing
                        // edge rather than beside it.
                        IconButton(
                            onClick = { query = "" },
                            modifier = Modifier.align(Alignment.CenterEnd),
                        ) {
                            Icon(
                                Icons.Filled.Close,
                                stringResource(R.string.docs_clear),
                                tint = colors.secondary,
                            )
                        }
                    }
                }
                // A query of only spaces counts as empty and keeps the rail, while the field
                // itself still shows the spaces.
                val trimmed = query.trim()
                if (trimmed.isNotEmpty()) {
                    // docsRevision is an input, so a save or create made while the search shows
                    // makes this list reload.
                    DocsListPage(
                        DocsSelection.Search(trimmed),
                        data,
                        rail,
                        { openDocument(it.id, it.title) },
                        docsRevision,
                    )
                } else {
                    // The rail pushes pages and never replaces the stack, so back from either
                    // pushed page returns to the root with the query as it was.
                    DocsRail(
                        rail,
                        onGraph = { stack.add(DocsPage.Graph) },
                        onOpen = { stack.add(DocsPage.List(it)) },
                    )
                }
            }
            // The header's actions follow the filing rules for the pushed selection.
            is DocsPage.List -> {
                PushedBar(
                    docsSelectionTitle(page.selection, rail),
                    onBack = { stack.removeAt(stack.lastIndex) },
                ) {
                    // For example, when DocsFiling rejects creating under this selection, no add
                    // button is drawn and only the link action, if allowed, remains.
                    CreateActions(
                        canSaveLink = DocsFiling.canSaveLink(page.selection),
                        canCreate = DocsFiling.canCreate(page.selection),
                        onSaveLink = { sheet = DocsSheet(page.selection, true) },
                        onCreate = { sheet = DocsSheet(page.selection, false) },
                    )
                }
                // The list takes the same revision counter as the search list, so a document saved
                // from this page's sheet appears when the list reloads.
                DocsListPage(page.selection, data, rail, { openDocument(it.id, it.title) }, docsRevision)
            }
            DocsPage.Graph -> {
                PushedBar(stringResource(R.string.docs_graph_title), onBack = { stack.removeAt(stack.lastIndex) })
                // Documents opened from the graph are pushed above it, so back returns to the
                // graph.
                DocsGraphPane(data, onOpen = { openDocument(it.id, it.title) })
            }
            is DocsPage.Read -> {
                // The favorite target is built from the page's id, so it works while the title is
                // still empty.
                PushedBar(
                    page.title,
                    onBack = { stack.removeAt(stack.lastIndex) },
                    actions = { FavoriteButton(FavoriteTargets.document(page.id)) },
                )
                // Each load records the document among the home recents under the signed-in email.
                // Filling in the title below happens only for pages opened without one.
                DocsReader(page.id, data, rail) { loaded ->
                    HomeRecents.remember(
                        context,
                        account.session.credentials()?.email.orEmpty(),
                        RecentRows.document(loaded.id, loaded.title),
                    )
                    // A routed document opens untitled; fill the title in once it loads.
                    if (page.title.isEmpty()) {
                        // indexOf uses the page's equality. If the reader has been popped by the
                        // time loading ends, the index is -1 and nothing changes; otherwise the
                        // entry is swapped in place, and the bar recomposes with the loaded title.
                        val index = stack.indexOf(page)
                        if (index >= 0) stack[index] = page.copy(title = loaded.title)
                    }
                }
            }
        }
    }

    // Only one sheet can be open at a time. Both dismiss paths clear the state, which removes the
    // sheet from composition.
    sheet?.let { presented ->
        if (presented.link) {
            val selection = presented.selection
            // With no selection, from the root or a route, no folder path is passed and the
            // subject list is empty.
            LinkSaveSheet(
                data = data,
                folderPath = selection?.let { DocsFiling.linkFolder(it) },
                subjects = selection?.let { DocsFiling.createSubjects(it) }.orEmpty(),
                onSaved = { saved ->
                    openDocument(saved.id, saved.title)
                    docsRevision++
                    // Only a save from the rail root reloads the rail.
                    if (selection == null) scope.launch { rail.load() }
                },
                onDismiss = { sheet = null },
            )
        } else {
            // Here the selection sets only the "filed in" note. An empty title returns before any
            // coroutine starts, so nothing is created.
            val selection = presented.selection
            val filedIn = selection?.let { DocsFiling.createFolder(it) }
            NewDocumentSheet(
                note = if (filedIn == null) {
                    stringResource(R.string.docs_filed_in_work)
                } else {
                    stringResource(R.string.docs_filed_in_folder, filedIn)
                },
                categories = rail.categoryChoices,
                onCreate = { title, category ->
                    if (title.isEmpty()) return@NewDocumentSheet
                    scope.launch {
                        try {
                            // This resolves the same folder as filedIn above. For example, a
                            // create from the root has a null selection and lands in /work, which
                            // matches the note that named the work shelf.
                            val destination = selection?.let { DocsFiling.createFolder(it) } ?: "/work"
                            // data.create suspends, and any failure it throws skips the navigation
                            // and reload steps below and lands in the catch blocks.
                            val document = data.create(
                                DocsCreateDocument(
                                    title = title,
                                    folderPath = destination,
                                    category = category,
                                    subjects = selection?.let { DocsFiling.createSubjects(it) }.orEmpty(),
                                    message = createdFrom,
                                ),
                            )
                            // Open the new document straight into reading.
                            openDocument(document.id, document.title)
                            // The order is push the reader, bump the revision, then reload the
                            // rail. The load is awaited here because this already runs in a
                            // coroutine, unlike the link branch, which launches its own.
                            docsRevision++
                            // Only a create from the rail root reloads the rail.
                            if (selection == null) rail.load()
                        } catch (error: CancellationException) {
                            // Leaving the screen cancels the create; that is not an error to report.
                            throw error
                        } catch (error: Exception) {
                            // Any failure other than cancellation becomes a danger toast with the
                            // message from DocsData.describe. The stack, the revision and the rail
                            // stay as they were.
                            toast(DocsData.describe(error), ToastTone.DANGER)
                        }
                    }
                },
                onDismiss = { sheet = null },
            )
        }
    }
}

/**
 * Each button appears only when its flag is true, so both, one or neither may be drawn. They go
 * straight into the caller's row and have no container of their own.
 */
@Composable
private fun CreateActions(
    canSaveLink: Boolean,
    canCreate: Boolean,
    onSaveLink: () -> Unit,
    onCreate: () -> Unit,
) {
    val colors = Starlings.colors
    if (canSaveLink) {
        IconButton(onClick = onSaveLink) {
            Icon(
                Icons.Filled.Link,
                stringResource(R.string.docs_save_link),
                tint = colors.primary,
            )
        }
    }
    if (canCreate) {
        ProminentIconButton(
            Icons.Filled.Add,
            stringResource(R.string.docs_new_document),
            onCreate,
        )
    }
}

/**
 * A back arrow, a title that takes the leftover width, then the optional actions. Graph passes no
 * actions and uses the empty default.
 */
@Composable
private fun PushedBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val colors = Starlings.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                stringResource(R.string.back),
                tint = colors.primary,
            )
        }
        // weight(1f) makes the title take all the width the arrow and actions leave, which pushes
        // the actions to the end. Long titles stay on one line and end in an ellipsis.
        Text(
            title,
            Modifier.weight(1f).padding(end = 8.dp),
            color = colors.primary,
            style = StarlingsType.headline,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
        // A zero-size spacer whose end padding leaves a 4.dp gap after the last action.
        Spacer(Modifier.padding(end = 4.dp))
    }
}
