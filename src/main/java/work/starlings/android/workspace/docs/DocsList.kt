/*
 * Renders the document list for a docs selection: a header title and empty-state wording per
 * selection, a list page that loads rows, and a long-press menu on each row to open, copy a link,
 * file, rename, archive or pin a document. DocsListPage keeps the rows, loaded flag, error and
 * refresh flag, remembered per selection. It passes them as MutableState objects to suspend
 * helpers that write into them, so a new selection starts blank. The page shows exactly one of
 * four states: an error with Retry, placeholders, an empty state or a pull-to-refresh list. Rows
 * report user actions through a DocsRowActions bundle. The page runs those actions in its own
 * coroutine scope and turns failures into toasts.
 */
package work.starlings.android.workspace.docs

import android.text.format.DateUtils
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.EmptyState
import work.starlings.android.ui.PlaceholderRows
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.RetryState
import work.starlings.android.ui.SmallChip
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.ToastTone
import work.starlings.android.workspace.FavoriteMenuItem
import work.starlings.android.workspace.FavoriteTargets
import work.starlings.android.workspace.work.LocalKindNames

/** A short, human title for the header of whatever is open. */
@Composable
fun docsSelectionTitle(selection: DocsSelection, rail: DocsRailState): String = when (selection) {
    is DocsSelection.Category -> rail.label(selection.category)
    is DocsSelection.Subject -> selection.title
    is DocsSelection.Folder -> selection.title
    is DocsSelection.Search -> "\u201c${selection.query}\u201d"
    // The fixed selections map to plain string resources. A Search is shown as its query in curly
    // quotes, and categories take the rail's label.
    DocsSelection.Recent -> stringResource(R.string.docs_recent)
    DocsSelection.Links -> stringResource(R.string.docs_links)
    DocsSelection.Unfiled -> stringResource(R.string.docs_unfiled)
}

/** What an empty list means, in the user's own words. */
@Composable
private fun emptyMessage(selection: DocsSelection, rail: DocsRailState): String = when (selection) {
    // Categories reuse the rail label lowercased inside the message, and searches echo the query.
    // The three fixed selections each have their own sentence.
    DocsSelection.Recent -> stringResource(R.string.docs_recent_empty)
    DocsSelection.Links -> stringResource(R.string.docs_links_empty)
    DocsSelection.Unfiled -> stringResource(R.string.docs_unfiled_empty)
    is DocsSelection.Category -> stringResource(
        R.string.docs_category_empty,
        rail.label(selection.category).lowercase(),
    )
    is DocsSelection.Subject -> stringResource(R.string.docs_subject_empty)
    is DocsSelection.Folder -> stringResource(R.string.docs_folder_empty)
    is DocsSelection.Search -> stringResource(R.string.docs_search_empty, selection.query)
}

/**
 * One of the document lists: the selection's documents, headed by their count
 * when [counted].
 *
 * Cached rows are shown at once while the current list is asked for; a failure
 * shows the error with Retry. Pulling the list asks again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocsListPage(
    selection: DocsSelection,
    data: DocsData,
    rail: DocsRailState,
    onOpen: (DocsDocumentSummary) -> Unit,
    revision: Int = 0,
    counted: Boolean = false,
    empty: (@Composable () -> Unit)? = null,
) {
    // Read here because composition locals can only be read during composition, not from the
    // callbacks below.
    val context = LocalContext.current
    // Every piece of list state is keyed on selection, so switching selection discards the old
    // rows, error and loaded flag instead of briefly showing them under the new title. The states
    // are kept as MutableState objects, not just delegated vars, so the suspend helpers can be
    // handed them and write results back.
    val documentsState = remember(selection) { mutableStateOf<List<DocsDocumentSummary>>(emptyList()) }
    val documents by documentsState
    val loadedState = remember(selection) { mutableStateOf(false) }
    var loaded by loadedState
    val errorState = remember(selection) { mutableStateOf<String?>(null) }
    var error by errorState
    val refreshingState = remember(selection) { mutableStateOf(false) }
    val refreshing by refreshingState
    // Non-null while the rename dialog is open, holding the document being renamed.
    var renaming by remember(selection) { mutableStateOf<DocsDocumentSummary?>(null) }
    // Coroutines launched here are cancelled when the page leaves composition, which the
    // cancellation rethrows below rely on.
    val scope = rememberCoroutineScope()
    val filing = rail.filing
    val words = FiledWords.of()

    // The full package path is needed: inside this local fun, a bare toast(...) call would resolve
    // to the local function itself and recurse forever.
    fun toast(text: String, tone: ToastTone = ToastTone.NEUTRAL) {
        work.starlings.android.ui.toast(text, tone)
    }

    /** Runs a management action and reports a failure with its own words. */
    fun attempt(block: suspend () -> Unit) {
        // Fire-and-forget: the caller gets no result, and the only feedback on failure is the
        // danger toast.
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation must keep propagating so a left or recomposed page stops its work
                // quietly. Swallowing it here would turn a normal teardown into an error toast.
                throw e
            } catch (e: Exception) {
                // Any other failure is reported with the wording DocsData.describe gives it, and
                // the list is left as it was.
                toast(DocsData.describe(e), ToastTone.DANGER)
            }
        }
    }

    // Cached rows first, then the current list.
    suspend fun load() = docsLoad(selection, data, loadedState, documentsState, errorState)

    // Built on every recomposition; each callback defers to attempt, so row menus never touch data
    // directly.
    val actions = DocsRowActions(
        onOpen = onOpen,
        onCopied = { toast(it) },
        filing = filing,
        onFile = { document, act ->
            attempt {
                // Filing hands the helper the full set of list states and the current selection,
                // so it can reload the list after the filing change.
                docsFileAndLoad(data, document, act, words, filing, selection, loadedState, documentsState, errorState)
            }
        },
        onRename = { renaming = it },
        onArchive = { document ->
            attempt {
                // Archive gets only the documents state, so it can change the shown rows without a
                // full reload.
                docsArchive(data, document, documentsState)
            }
        },
    )

    // A search waits a beat for the typing to pause rather than asking on
    // every keystroke.
    LaunchedEffect(selection, revision) {
        // Because the effect is keyed on selection, a new query restarts it and cancels a pending
        // delay. Typing three letters quickly therefore loads once, 250 ms after the last one.
        // Bumping revision forces a reload of the same selection.
        if (selection is DocsSelection.Search) delay(250)
        // Runs after any delay and also on first entry, since LaunchedEffect fires once on
        // entering composition.
        load()
    }

    // The dialog is composed only while a target is set. Dismissing or confirming clears renaming
    // first, so the dialog closes before the rename runs.
    renaming?.let { target ->
        RenameDialog(
            current = target.title,
            onDismiss = { renaming = null },
            onRename = { title ->
                renaming = null
                if (title.isNotEmpty() && title != target.title) {
                    // An empty or unchanged title is dropped without a request. The dialog has
                    // already trimmed the text, so "  Notes " against a current "Notes" is treated
                    // as unchanged.
                    attempt {
                        // After renaming, the list is reloaded with the same states the initial
                        // load used.
                        docsRenameAndLoad(data, target, title, selection, loadedState, documentsState, errorState)
                    }
                }
            },
        )
    }

    // An error wins over everything else, including rows that are already loaded. The function
    // returns early, so no pull-to-refresh is offered in this state.
    error?.let { message ->
        RetryState(
            stringResource(R.string.docs_list_failed),
            message,
            stringResource(R.string.docs_retry),
            {
                // Clearing the error and the loaded flag first makes the page fall through to the
                // placeholders while the retry runs.
                error = null
                loaded = false
                // This is launched in the page scope rather than through attempt, because load
                // records its own failure in the error state.
                scope.launch { load() }
            },
        )
        return
    }

    // Shows five placeholder rows until the first result or cached rows arrive.
    if (!loaded) {
        PlaceholderRows(5, stringResource(R.string.docs_loading))
        return
    }

    // The empty state is not wrapped in PullToRefreshBox, so an empty list can only be reloaded by
    // a new revision or selection.
    if (documents.isEmpty()) {
        // invoke() returns Unit, which is never null, so the elvis branch runs only when no empty
        // slot was given.
        empty?.invoke() ?: EmptyState(
            stringResource(R.string.docs_nothing_here),
            Icons.Outlined.Description,
            emptyMessage(selection, rail),
        )
        return
    }

    // Pull-to-refresh exists only once there are rows to show.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            scope.launch {
                // The refresh helper gets refreshingState so it can raise and lower the spinner
                // around its own fetch.
                docsRefresh(refreshingState, selection, data, loadedState, documentsState, errorState)
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        // The count header and rows share one lazy list, so the header scrolls away with the
        // content.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        ) {
            if (counted) {
                // A fixed key keeps the header's identity stable across reloads.
                item(key = "count") {
                    Text(
                        text = pluralStringResource(R.plurals.docs_document_count, documents.size, documents.size),
                        style = StarlingsType.footnote,
                        color = Starlings.colors.secondary,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
            }
            // Keys come from document ids. Compose requires lazy keys to be unique, so a list with
            // a repeated id would fail here.
            itemsIndexed(documents, key = { _, document -> document.id }) { index, document ->
                DocumentRow(document, rail, actions)
                // Dividers go only between rows. With three documents, lastIndex is 2, so dividers
                // follow rows 0 and 1 only.
                if (index < documents.lastIndex) HorizontalDivider()
            }
        }
    }
}

/** Cached rows first, then the current list of [selection]. */
internal suspend fun docsListPageLoad(
    selection: DocsSelection,
    data: DocsData,
    loaded: MutableState<Boolean>,
    documents: MutableState<List<DocsDocumentSummary>>,
    error: MutableState<String?>,
) {
    // A selection without a read, such as a search, has nothing to seed from the cache.
    val read = selection.read
    // The cache seeds rows only before the first load. A later call with loaded already true goes
    // straight to the fetch, so fresh rows are never overwritten by stale ones.
    if (!loaded.value && read != null) {
        // When the cache has rows, they appear at once and the placeholders are skipped while the
        // fetch continues.
        data.cachedDocuments(read)?.let {
            documents.value = it
            loaded.value = true
        }
    }
    // A Search fetches by query and maps each hit into a summary. Other selections without a read
    // yield an empty list, and the rest ask for all documents of their read.
    try {
        documents.value = if (selection is DocsSelection.Search) {
            data.search(selection.query).map { DocsDocumentSummary.of(it) }
        } else if (read == null) {
            emptyList()
        } else {
            data.allDocuments(read)
        }
        // A successful fetch clears any earlier error.
        error.value = null
    } catch (e: CancellationException) {
        // Cancellation skips the final loaded flag, leaving the states as the cancelled run found
        // them.
        throw e
    } catch (e: Exception) {
        // On failure the documents keep whatever the cache put there, and only the error is set.
        error.value = DocsData.describe(e)
    }
    // Success and failure both end loaded, so the placeholders never stay up after a finished
    // attempt.
    loaded.value = true
}

/** The list page's plain toast. */
internal fun docsListPageToast(text: String) = work.starlings.android.ui.toast(text)

/**
 * Rename dialog for one document, seeded with its current title. Confirm passes the trimmed text
 * to onRename; Cancel and an outside tap both call onDismiss.
 */
@Composable
private fun RenameDialog(current: String, onDismiss: () -> Unit, onRename: (String) -> Unit) {
    val colors = Starlings.colors
    // Remembered without a key, so the typed text lasts as long as the dialog stays composed.
    var title by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.docs_rename), color = colors.primary, style = StarlingsType.headline) },
        text = {
            StarlingsField(
                title,
                { title = it },
                stringResource(R.string.docs_field_title),
            )
        },
        confirmButton = {
            PlainButton(
                text = stringResource(R.string.docs_rename),
                onClick = { onRename(title.trim()) },
                color = colors.accentMark,
            )
        },
        dismissButton = {
            PlainButton(stringResource(R.string.docs_cancel), onDismiss, color = colors.primary)
        },
        containerColor = colors.elevated,
    )
}

/**
 * One document row. Tapping opens it; long-press opens its actions: open it,
 * copy a public link, file it, rename it, archive it, pin it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DocumentRow(
    summary: DocsDocumentSummary,
    rail: DocsRailState,
    actions: DocsRowActions,
) {
    // Each row owns its own menu state, so only the long-pressed row's menu opens.
    val colors = Starlings.colors
    val clipboard = LocalClipboardManager.current
    var menuOpen by remember { mutableStateOf(false) }
    var page by remember { mutableStateOf(MenuPage.ROOT) }
    // Read during composition because stringResource cannot be called from the click lambda that
    // uses it.
    val linkCopied = stringResource(R.string.docs_link_copied)

    // Closing always resets to the root page, so a menu dismissed deep in the folder page reopens
    // at its top.
    fun close() {
        menuOpen = false
        page = MenuPage.ROOT
    }

    // A link save reads as a link, and a transcript as a quote: the row shows
    // what a document *is*, not just that it is a document.
    val symbol = when {
        // Order decides ties: a link save whose kind is "pdf" still shows the link icon, and a
        // transcript PDF shows the PDF icon.
        summary.isLinkSave -> Icons.Outlined.Link
        summary.kind == "pdf" -> Icons.Outlined.PictureAsPdf
        summary.transcript -> Icons.Outlined.FormatQuote
        else -> Icons.Outlined.Description
    }

    // The Box anchors the dropdown menu to this row.
    Box {
        val openLabel = stringResource(R.string.docs_open)
        val moreLabel = stringResource(R.string.more)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClickLabel = openLabel,
                    onLongClickLabel = moreLabel,
                    onLongClick = {
                        page = MenuPage.ROOT
                        menuOpen = true
                    },
                    onClick = { actions.onOpen(summary) },
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // Decorative only; the title beside it carries the meaning, so accessibility gets no
            // description.
            Icon(
                imageVector = symbol,
                contentDescription = null,
                tint = colors.secondary,
                modifier = Modifier.padding(top = 2.dp).size(18.dp),
            )
            // The weight gives the text column all spare width, which pushes the lock icon to the
            // row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    summary.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = StarlingsType.body,
                    color = colors.primary,
                )
                // The meta line shows the place first, then the date, version and author summary.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The captured site names the row when there is no category.
                    val place = summary.category?.let { rail.label(it) } ?: summary.link?.site
                    // When there is neither a category nor a link site, the place is omitted and
                    // the subtitle stands alone.
                    place?.let { Text(it, style = StarlingsType.caption, color = colors.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    Text(
                        rowSubtitle(summary),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = StarlingsType.footnote,
                        color = colors.secondary,
                    )
                }
                // One chip per subject showing its kind, not its title: a subject of kind
                // "project" shows as "Project".
                if (summary.subjects.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        summary.subjects.forEach { subject ->
                            // Shown with a capital first letter.
                            SmallChip(subject.kind.replaceFirstChar { it.uppercaseChar() })
                        }
                    }
                }
            }
            // A document this workspace cannot change is marked with a lock.
            if (!summary.editable) {
                // Unlike the kind icon, this one has a description, since it tells screen readers
                // the row cannot be edited.
                Icon(
                    imageVector = Icons.Outlined.Lock,
                    contentDescription = stringResource(R.string.docs_mirrored),
                    tint = colors.secondary.copy(alpha = 0.6f),
                    modifier = Modifier.size(14.dp),
                )
            }
        }

        // One menu serves every page; its contents are swapped by page while it stays open.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { close() },
        ) {
            // The filing lists come from the actions bundle, so every row offers the same folders,
            // categories and subjects.
            val filing = actions.filing
            when (page) {
                // The root page always offers open, copy link and pin, and adds file, rename and
                // archive only for editable documents.
                MenuPage.ROOT -> {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.docs_open)) },
                        leadingIcon = { Icon(Icons.Outlined.Description, null) },
                        onClick = {
                            close()
                            actions.onOpen(summary)
                        },
                    )
                    // The link comes from DocsRules.publicLink on the document's path; the
                    // confirmation text goes to the page's toast.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.docs_copy_link)) },
                        leadingIcon = { Icon(Icons.Outlined.Link, null) },
                        onClick = {
                            close()
                            clipboard.setText(AnnotatedString(DocsRules.publicLink(summary.path)))
                            actions.onCopied(linkCopied)
                        },
                    )
                    // File, rename and archive appear only for editable documents, matching the
                    // lock icon on the row.
                    if (summary.editable) {
                        HorizontalDivider()
                        // This item changes page instead of closing, so the menu stays open on the
                        // filing groups.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.docs_file)) },
                            leadingIcon = { Icon(Icons.Outlined.Folder, null) },
                            trailingIcon = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) },
                            onClick = { page = MenuPage.FILE },
                        )
                        // Rename only hands the document to the page, which opens the dialog.
                        HorizontalDivider()
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.docs_rename)) },
                            leadingIcon = { Icon(Icons.Outlined.Edit, null) },
                            onClick = {
                                close()
                                actions.onRename(summary)
                            },
                        )
                        // Archive runs without a confirmation step.
                        HorizontalDivider()
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.docs_archive), color = colors.danger) },
                            leadingIcon = { Icon(Icons.Outlined.Archive, null, tint = colors.danger) },
                            onClick = {
                                close()
                                actions.onArchive(summary)
                            },
                        )
                    }
                    // Pinning goes through the shared favorites menu item.
                    HorizontalDivider()
                    // Pinning is offered for every row, editable or not, keyed by the document id.
                    FavoriteMenuItem(
                        FavoriteTargets.document(summary.id),
                        { close() },
                    )
                }
                // Folder and subject groups are listed only when there is something to pick.
                // Category is always listed, because "no category" is always a choice.
                MenuPage.FILE -> {
                    // Each group opens its own page of the menu.
                    if (filing.folders.isNotEmpty()) {
                        // The folder group opens the tree page.
                        MenuGroup(stringResource(R.string.docs_folder)) { page = MenuPage.FOLDER }
                    }
                    // The category page appears even with no categories defined, and then offers
                    // only "no category".
                    MenuGroup(stringResource(R.string.docs_category)) { page = MenuPage.CATEGORY }
                    // Subject kinds are named by the workspace's own words for them.
                    if (filing.projects.isNotEmpty()) {
                        // The group title uses the workspace's singular name for projects.
                        val projectKinds = LocalKindNames.current
                        MenuGroup(projectKinds.project.singular) { page = MenuPage.PROJECT }
                    }
                    if (filing.leads.isNotEmpty()) {
                        // The group title uses the workspace's singular name for leads.
                        val leadKinds = LocalKindNames.current
                        MenuGroup(leadKinds.lead.singular) { page = MenuPage.LEAD }
                    }
                    if (filing.partners.isNotEmpty()) {
                        // Partners use a fixed string rather than a workspace name.
                        MenuGroup(stringResource(R.string.docs_partner)) { page = MenuPage.PARTNER }
                    }
                }
                // At most one category tick is shown, since a document has a single category or
                // none.
                MenuPage.CATEGORY -> {
                    Tick(
                        label = stringResource(R.string.docs_no_category),
                        selected = summary.category == null,
                        onClick = {
                            close()
                            actions.onFile(summary, DocsFilingAct.Category(null))
                        },
                    )
                    // The divider appears only when there are categories below the "no category"
                    // entry.
                    if (filing.categories.isNotEmpty()) HorizontalDivider()
                    filing.categories.forEach { category ->
                        Tick(
                            label = category.label,
                            selected = summary.category == category.category,
                            onClick = {
                                close()
                                actions.onFile(summary, DocsFilingAct.Category(category.category))
                            },
                        )
                    }
                }
                // The current folder is derived from the document's path and ticked in the tree.
                MenuPage.FOLDER -> {
                    val here = DocsFiling.folderOf(summary.path)
                    // The walk starts at the top level (parent null, depth 0), and the picked
                    // folder's path is sent as a Folder act.
                    FolderItems(filing.folders, parent = null, depth = 0, here = here) { folder ->
                        close()
                        actions.onFile(summary, DocsFilingAct.Folder(folder))
                    }
                }
                // Projects, leads and partners share one page layout; page picks which list fills
                // it.
                MenuPage.PROJECT, MenuPage.LEAD, MenuPage.PARTNER -> {
                    val subjects = when (page) {
                        MenuPage.PROJECT -> filing.projects
                        MenuPage.LEAD -> filing.leads
                        else -> filing.partners
                    }
                    // A subject the document is already about is ticked; picking it again removes it.
                    for (subject in subjects) {
                        // A ticked subject sends RemoveSubject when picked, and an unticked one
                        // sends AddSubject.
                        val about = DocsFiling.isAbout(summary, subject.subject)
                        Tick(
                            label = subject.title,
                            selected = about,
                            onClick = {
                                close()
                                actions.onFile(
                                    summary,
                                    if (about) DocsFilingAct.RemoveSubject(subject.subject)
                                    else DocsFilingAct.AddSubject(subject.subject),
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

/** A menu row with a check mark when it is selected. */
@Composable
private fun Tick(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The modifier styles the label text, not the whole item; FolderItems uses it for indentation.
    // The semantics flag exposes the tick state to accessibility.
    DropdownMenuItem(
        text = { Text(label, modifier = modifier) },
        trailingIcon = { if (selected) Icon(Icons.Default.Check, null) },
        modifier = Modifier.semantics { this.selected = selected },
        onClick = onClick,
    )
}

/** A menu entry that opens a further page of the menu. */
@Composable
private fun MenuGroup(label: String, onClick: () -> Unit) {
    // Used only to change the menu page; the menu stays open.
    DropdownMenuItem(
        text = { Text(label) },
        trailingIcon = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) },
        onClick = onClick,
    )
}

/** The folder tree, depth shown by indentation. */
@Composable
private fun FolderItems(
    folders: List<DocsFolder>,
    parent: String?,
    depth: Int,
    here: String?,
    onPick: (String) -> Unit,
) {
    // Depth-first listing: each folder is followed at once by its children, one level deeper.
    for (folder in DocsFiling.children(folders, parent)) {
        // Each level indents by 12 dp, so a grandchild at depth 2 sits 24 dp in. The tick and the
        // pick use the folder's path.
        Tick(
            label = folder.title,
            selected = here == folder.path,
            modifier = Modifier.padding(start = (depth * 12).dp),
            onClick = { onPick(folder.path) },
        )
        // Children are looked up by the folder's id, while selection and picking use its path.
        FolderItems(folders, folder.id, depth + 1, here, onPick)
    }
}

/** What a row says under its title: when it was written and edited, its version and who wrote it. */
@Composable
private fun rowSubtitle(summary: DocsDocumentSummary): String {
    // The row's dates are read in the device's time zone.
    val facts = DocsRules.rowFacts(summary, ZoneId.systemDefault())
    val edited = stringResource(R.string.docs_edited)
    val parts = ArrayList<String>()
    facts.written?.let {
        // The written date uses the locale's medium date style.
        parts.add(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(it))
    }
    facts.edited?.let {
        // The edited time is relative to now at minute resolution, giving text such as "edited 5
        // minutes ago" after the localized edited word.
        parts.add("$edited ${DateUtils.getRelativeTimeSpanString(it.toEpochMilli(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)}")
    }
    // The version gets a "v" prefix, so version 3 shows as "v3".
    facts.version?.let { parts.add("v$it") }
    facts.who?.let { parts.add(it) }
    // Missing facts are skipped, not left blank. A row with only a written date and version 3
    // reads "<date> · v3", and one with no facts yields an empty string.
    return parts.joinToString(" \u00b7 ")
}
