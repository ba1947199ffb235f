/*
 * Builds the Compose screens for a subject's GitHub issues: the filtered issue list, the sheet for
 * filing a new issue, and the sheet for linking a GitHub repository to the project.
 * SubjectIssuesPane reads and writes a SubjectIssuesState and reloads it whenever the query
 * derived from its filter changes. When the subject has no linked repo, the pane opens
 * RepoPickerSheet and reloads again after a link succeeds. IssueFilterBar never stores the filter;
 * it builds each new IssueFilter and returns it through onChange. Both sheets keep their form
 * state in remembered MutableState holders, which are passed to helper composables and to the
 * coroutines that call store.client, so every request result lands in those holders and recomposes
 * the sheet.
 */
package work.starlings.android.workspace.work

import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.ui.WorkActionRow
import android.content.res.Resources
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.FilterAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.CrmGithubRepo
import work.starlings.contracts.CrmIssueCreate
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmProjectRepoCreate
import work.starlings.contracts.Patch

/**
 * Work surface listing the subject's GitHub issues. A linked subject gets a
 * search field, the filter bar and the issue section; a subject known to be
 * unlinked gets a footer that opens the repo picker.
 */
@Composable
internal fun SubjectIssuesPane(
    store: WorkStore,
    state: SubjectIssuesState,
    subject: SubjectRef,
    onOpen: (CrmIssueWire) -> Unit,
) {
    val strings = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    // Plain remember, so the picker starts closed each time the pane enters composition, and its
    // open flag is lost when the pane leaves.
    var repoPickerOpen by remember { mutableStateOf(false) }
    // The query is computed from the filter and the subject id, and it is the only key that
    // decides when the list reloads below.
    val query = state.filter.query(subject.id)
    // Reload whenever the query changes; the short delay debounces typing.
    LaunchedEffect(query) {
        delay(120)
        state.load()
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Branches are tried in order. A linked subject always gets the list, even while loading.
        // A subject known to be unlinked gets the link footer only when no load is running.
        // Everything else, such as the first load before known is set, shows placeholder rows.
        when {
            state.linked -> {
                item {
                    Column(
                        Modifier.padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Typing only copies the search text into a new filter. Any reload comes
                        // from the LaunchedEffect above, once the derived query changes.
                        StarlingsField(
                            state.filter.search,
                            { state.filter = state.filter.copy(search = it) },
                            strings.getString(R.string.work_filter_these_issues),
                        )
                        // The bar hands back whole new filters, and assigning state.filter is the
                        // only way this pane changes the filter.
                        IssueFilterBar(state.filter, state.issues) { state.filter = it }
                    }
                }
                item {
                    WorkSection(
                        footer = strings.getString(R.string.work_issues_footer),
                        content = {
                            IssuesSectionContent(state, strings, scope, store, subject, onOpen)
                        },
                    )
                }
            }
            state.known && !state.loading -> item {
                WorkSection(
                    footer = strings.getString(R.string.work_link_repo_footer),
                    content = {
                        WorkActionRow(strings.getString(R.string.work_link_repo), onClick = { repoPickerOpen = true }, accent = true)
                    },
                )
            }
            else -> item { WorkSection { WorkPlaceholderRows() } }
        }
        // Adds 110 dp of empty scroll space after the last section.
        item { Spacer(Modifier.height(110.dp)) }
    }

    // The picker is drawn outside the LazyColumn, so it appears as a sheet over the pane rather
    // than as a list item.
    if (repoPickerOpen) {
        RepoPickerSheet(
            store = store,
            projectId = subject.id,
            onDismiss = { repoPickerOpen = false },
            onLinked = { _ ->
                repoPickerOpen = false
                scope.launch {
                    // The repo passed to onLinked is ignored. Reloading the state is how the pane
                    // learns of the new link.
                    state.load()
                }
            },
        )
    }
}

/** The issues the filter shows, each opening its page and carrying its state menu, then paging. */
@Composable
private fun ColumnScope.IssuesSectionContent(
    state: SubjectIssuesState,
    strings: Resources,
    scope: CoroutineScope,
    store: WorkStore,
    subject: SubjectRef,
    onOpen: (CrmIssueWire) -> Unit,
) {
    // Read once, so the empty check and the loop below see the same list during this composition.
    val shown = state.shown
    // An empty list reads as loading while a load runs and as "no match" otherwise, so the first
    // load does not flash the no-match note.
    if (shown.isEmpty()) WorkNote(strings.getString(if (state.loading) R.string.work_loading else R.string.work_no_issues_match))
    shown.forEachIndexed { index, issue ->
        if (index > 0) WorkDivider()
        // Each row is wrapped in its state menu. The menu's completion callback reloads the whole
        // state, so the list reflects the changed issue.
        WorkRowMenu(issueStateMenu(strings, store, issue, subject.id) { state.load() }) { openMenu ->
            MineIssueRow(issue, onLongClick = openMenu) { onOpen(issue) }
        }
    }
    // The paging row appears only while the state reports more pages. It stays visible but
    // disabled during loadMore, so a second tap cannot start a parallel page fetch.
    if (state.hasMore) {
        WorkDivider()
        WorkActionRow(strings.getString(R.string.work_load_more_github), onClick = { scope.launch { state.loadMore() } }, enabled = !state.loadingMore)
    }
}

@Composable
fun IssueFilterBar(
    filter: IssueFilter,
    issues: List<CrmIssueWire>,
    onChange: (IssueFilter) -> Unit,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    // Which menu is open: null when closed, otherwise "root" or one of its submenus.
    var currentMenu by remember { mutableStateOf<String?>(null) }
    // Label, login and milestone choices come from the issues currently loaded. A submenu entry
    // exists only for a value found in that list, and a submenu with no values is left out of the
    // root menu.
    val choices = filter.choices(issues)

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f)) {
            // The segment takes all the width left by the 40 dp filter button. Picking a state
            // goes through filter.segmentChanged, not a plain copy of the state field.
            Segmented(
                options = IssueFilter.State.entries.map { it to stateTitle(resources, it) },
                selected = filter.state,
                padded = false,
                onPick = { onChange(filter.segmentChanged(it)) },
            )
        }
        val filterDescription = resources.getString(R.string.work_filter_issues_label)
        Box {
        // One icon button opens the filter menu and its submenus. The icon changes shape
        // with the filter so a narrowed list can't be mistaken for no filter at all.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clickable(role = Role.Button) { currentMenu = "root" }
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the Icon's own semantics, so this description and
                    // role are all an accessibility service sees for the button.
                    contentDescription = filterDescription
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            // Filled and accented when the filter is narrowed.
            Icon(
                imageVector = if (filter.isNarrowed) { Icons.Filled.FilterAlt } else { Icons.Outlined.FilterAlt },
                contentDescription = null,
                tint = if (filter.isNarrowed) { colors.accent } else { colors.primary },
            )
        }
        val anyone = resources.getString(R.string.work_anyone)
        // The item list is rebuilt from currentMenu on every recomposition. When no menu is open
        // it is empty.
        val menuItems = when (currentMenu) {
            "root" -> {
                buildList {
                    // Sort entries come first, in enum order and with no group break, so the root
                    // menu opens with them.
                    IssueFilter.Sort.entries.forEach { sort ->
                        add(MenuChoice(sortTitle(resources, sort), checked = filter.sort == sort, run = { onChange(filter.sortBy(sort)) }))
                    }
                    // labelsStart records where the facet entries begin, right after the sorts.
                    // Whichever of the labels, assignee or milestone entries is added first sees
                    // size == labelsStart and starts a group. Example: with three sorts, no labels
                    // and some logins, the assignee entry is added at size 3 and starts the group;
                    // a milestone entry added next, at size 4, does not.
                    val labelsStart = this.size
                    if (choices.labels.isNotEmpty()) {
                        add(MenuChoice(resources.getString(R.string.work_label_menu), startsGroup = size == labelsStart, run = { currentMenu = "labels" }))
                    }
                    if (choices.logins.isNotEmpty()) {
                        add(MenuChoice(resources.getString(R.string.work_assignee_menu), startsGroup = size == labelsStart, run = { currentMenu = "assignees" }))
                    }
                    if (choices.milestones.isNotEmpty()) {
                        add(MenuChoice(resources.getString(R.string.work_milestone), startsGroup = size == labelsStart, run = { currentMenu = "milestones" }))
                    }
                    // Only when there is something to clear.
                    if (filter.isNarrowed) {
                        // Clearing replaces the filter with a default IssueFilter, so every field
                        // returns to its default, not only labels, assignee and milestone.
                        add(MenuChoice(resources.getString(R.string.work_clear_filters), danger = true, startsGroup = true, run = { onChange(IssueFilter()) }))
                    }
                }
            }
            "labels" -> {
                buildList {
                    // This entry is checked only when no label is selected. startsGroup on the
                    // first named label separates the named labels from it.
                    add(MenuChoice(resources.getString(R.string.work_all_labels), checked = filter.labels.isEmpty(), run = { onChange(filter.clearLabels()) }))
                    choices.labels.forEachIndexed { index, name ->
                        add(MenuChoice(name, checked = filter.labels == listOf(name), startsGroup = index == 0, run = { onChange(filter.toggleLabel(name)) }))
                    }
                }
            }
            "assignees" -> {
                buildList {
                    // The assignee value has three meanings: null is anyone, the string none is
                    // nobody, and any other string is a login.
                    add(MenuChoice(anyone, checked = filter.assignee == null, run = { onChange(filter.anyAssignee()) }))
                    add(MenuChoice(resources.getString(R.string.work_nobody), checked = filter.assignee == "none", run = { onChange(filter.noAssignee()) }))
                    choices.logins.forEachIndexed { index, login ->
                        add(MenuChoice(login, checked = filter.assignee == login, startsGroup = index == 0, run = { onChange(filter.selectAssignee(login)) }))
                    }
                }
            }
            "milestones" -> {
                buildList {
                    // Milestones follow the same scheme: null for any, none for no milestone,
                    // otherwise an id taken from choices.milestones.
                    add(MenuChoice(resources.getString(R.string.work_any_milestone), checked = filter.milestone == null, run = { onChange(filter.anyMilestone()) }))
                    add(MenuChoice(resources.getString(R.string.work_no_milestone), checked = filter.milestone == "none", run = { onChange(filter.noMilestone()) }))
                    // Each choice destructures into a title and an id. The title is displayed, and
                    // the id is what the filter stores and compares.
                    choices.milestones.forEachIndexed { index, (title, id) ->
                        add(MenuChoice(title, checked = filter.milestone == id, startsGroup = index == 0, run = { onChange(filter.selectMilestone(id)) }))
                    }
                }
            }
            else -> emptyList()
        }
        // The menu is expanded whenever currentMenu is set. Dismissing clears it, so the next tap
        // on the button reopens at the root menu.
        ChoiceMenu(currentMenu != null, { currentMenu = null }, menuItems)
        }
    }
}

private fun currentText(committed: MutableState<String>): String {
    return committed.value
}

/**
 * Each of these helpers copies the given filter with one field changed and passes the copy to
 * onFilter, leaving every other field as it was.
 */
private fun setState(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
    s: IssueFilter.State,
) {
    onFilter(f.copy(state = s))
}

private fun setSort(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
    s: IssueFilter.Sort,
) {
    onFilter(f.copy(sort = s))
}

private fun clearLabels(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
) {
    onFilter(f.copy(labels = emptyList()))
}

private fun setLabel(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
    it: String,
) {
    onFilter(f.copy(labels = listOf(it)))
}

private fun clearAssignee(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
) {
    onFilter(f.copy(assignee = null))
}

private fun setAssigneeNone(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
) {
    onFilter(f.copy(assignee = "none"))
}

private fun setAssignee(
    onFilter: (IssueFilter) -> Unit,
    f: IssueFilter,
    it: String,
) {
    onFilter(f.copy(assignee = it))
}

/**
 * The when is exhaustive, so adding a Sort entry fails to compile until it gets a title here.
 * CREATED is shown with the "newest" string.
 */
private fun sortTitle(
    r: Resources,
    s: IssueFilter.Sort,
): String =
    when (s) {
        IssueFilter.Sort.UPDATED -> r.getString(R.string.work_sort_updated)
        IssueFilter.Sort.CREATED -> r.getString(R.string.work_sort_newest)
        IssueFilter.Sort.COMMENTS -> r.getString(R.string.work_sort_comments)
    }

/**
 * The new-issue sheet for the open subject.
 */
@Composable
fun NewIssueSheet(
    store: WorkStore,
    subject: SubjectRef,
    onDismiss: () -> Unit,
    onFiled: () -> Unit,
) {
    // The whole context is kept, not only its resources, because the image picker callback passes
    // it to pickIssueImage.
    val context = LocalContext.current
    val r = context.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    // All form state uses plain remember, so it resets whenever the sheet leaves composition. The
    // holders themselves are passed to helpers, which read and write them.
    val title = remember { mutableStateOf("") }
    val details = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val attaching = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Facets start as IssueFacets.NONE, and that value is what the facet-section check below sees
    // until primaryFacets returns.
    val facets = remember { mutableStateOf(IssueFacets.NONE) }
    val labels = remember { mutableStateOf<List<String>>(emptyList()) }
    val assignees = remember { mutableStateOf<List<String>>(emptyList()) }
    val milestoneId = remember { mutableStateOf<Long?>(null) }
    // Set by the assignees row. It makes this sheet draw the assignee picker over the form.
    val pickerOpen = remember { mutableStateOf(false) }

    // Keyed on subject.id, so the facets reload when the subject changes.
    LaunchedEffect(subject.id) { facets.value = store.primaryFacets(subject.id) }
    // OpenDocument delivers a null uri when the user leaves the system picker without choosing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { pickIssueImage(context, uri, store, error, attaching, details) }
    }

    // Filing needs a non-blank title and is disabled while a request is in flight.
    WorkSheet(
        title = r.getString(R.string.work_new_issue),
        closeDescription = r.getString(R.string.work_close),
        onDismiss = onDismiss,
        actionLabel = r.getString(R.string.work_file),
        actionEnabled = titleOf(title).isNotBlank() && !isWorking(working) && !attaching.value,
        onAction = {
            fileNewIssue(scope, working, title, store, subject, onFiled, details, labels, assignees, milestoneId, error)
        },
    ) {
        // The fields section receives both the working and attaching flags, so its attach row is
        // disabled during either request.
        WorkSection { NewIssueFields(picker, r, title, details, working, attaching, colors) }
        if (!facetsOf(facets).isEmpty()) {
            WorkSection { NewIssueFacetRows(r, facets, labels, assignees, pickerOpen, milestoneId) }
        }
        // Shows the message stored by a failed filing or a failed image attachment.
        errorOf(error)?.let { message -> WorkSection { WorkErrorNotice(message) } }
    }

    // The assignee picker is its own sheet, opened over the form; its pick replaces the chosen.
    if (isFacetsOpen(pickerOpen)) {
        AssigneePickerSheet(facetsOf(facets).assignees, assigneesOf(assignees)) { picked ->
            setFacetsOpen(pickerOpen, false)
            assignees.value = picked
        }
    }
}

/**
 * Thin readers and writers over the sheet's state holders. Reading .value during composition
 * subscribes the caller to later writes.
 */
private fun titleOf(state: MutableState<String>): String = state.value

private fun detailsOf(state: MutableState<String>): String = state.value

private fun isWorking(state: MutableState<Boolean>): Boolean = state.value

private fun setWorking(state: MutableState<Boolean>, working: Boolean) {
    state.value = working
}

private fun errorOf(state: MutableState<String?>): String? = state.value

private fun facetsOf(state: MutableState<IssueFacets>): IssueFacets = state.value

private fun labelsOf(state: MutableState<List<String>>): List<String> = state.value

private fun assigneesOf(state: MutableState<List<String>>): List<String> = state.value

private fun milestoneOf(state: MutableState<Long?>): Long? = state.value

private fun isFacetsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setFacetsOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun isNewIssueOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setNewIssueOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Sends the new issue from the sheet's scope and reports success through onFiled or failure
 * through the error holder. working is set before the launch and cleared in finally, so it stays
 * true for the whole request, including when the request fails or the scope is cancelled.
 */
private fun fileNewIssue(
    scope: kotlinx.coroutines.CoroutineScope,
    working: MutableState<Boolean>,
    title: MutableState<String>,
    store: WorkStore,
    subject: SubjectRef,
    onFiled: () -> Unit,
    details: MutableState<String>,
    labels: MutableState<List<String>>,
    assignees: MutableState<List<String>>,
    milestone: MutableState<Long?>,
    error: MutableState<String?>,
) {
    // Repeats the sheet's enabled check, because a second tap can arrive before the disabled
    // button recomposes. A title of three spaces, for example, is rejected here as blank.
    if (isWorking(working) || titleOf(title).isBlank()) return
    // Set synchronously, before the coroutine starts, so any call made right after this one
    // returns early at the guard.
    setWorking(working, true)
    scope.launch {
        try {
            // The title is trimmed, and an empty description is sent as null. A description of
            // only spaces is sent unchanged, because it is not empty.
            store.client.call(
                WorkExtraRoutes.createIssue(
                    CrmIssueCreate(
                        projectId = subject.id,
                        title = titleOf(title).trim(),
                        body = detailsOf(details).takeIf { it.isNotEmpty() },
                        // Empty lists are sent as null.
                        labels = labelsOf(labels).takeIf { it.isNotEmpty() },
                        assignees = assigneesOf(assignees).takeIf { it.isNotEmpty() },
                        milestoneId = milestoneOf(milestone),
                    ),
                ),
            )
            // Reached only when the call returns without throwing.
            onFiled()
        } catch (e: Exception) {
            // Cancellation, for example when the scope ends with the sheet, is rethrown instead of
            // being shown as an error. finally still clears working.
            if (e is CancellationException) throw e
            error.value = e.workMessage()
        } finally {
            setWorking(working, false)
        }
    }
}

// The title, description and attachment section of the new-issue sheet.
@Composable
private fun ColumnScope.NewIssueFields(
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    resources: Resources,
    title: MutableState<String>,
    body: MutableState<String>,
    submitting: MutableState<Boolean>,
    attaching: MutableState<Boolean>,
    palette: StarlingsPalette,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A title is a single line: pasted newlines become spaces.
        StarlingsField(
            title.value,
            { title.value = it.replace('\n', ' ') },
            resources.getString(R.string.work_title_field),
        )
        // The description accepts newlines and grows to at most 12 visible lines.
        StarlingsField(
            body.value,
            { body.value = it },
            resources.getString(R.string.work_description),
            singleLine = false,
            maxLines = 12,
        )
    }
    WorkDivider()
    // The attach row is disabled while filing or attaching, so only one image pick runs at a time
    // and none starts during filing. When disabled, the row is drawn at 45% alpha.
    val enabled = !submitting.value && !attaching.value
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button) {
                // OpenDocument takes its MIME types as an array, so the system picker offers only
                // documents matching IssueImage.allowedTypes.
                launcher.launch(IssueImage.allowedTypes.toTypedArray())
            }
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.AddPhotoAlternate,
            null,
            Modifier.size(20.dp),
            tint = palette.accent,
        )
        // The label switches to the attaching text for as long as attaching is true.
        Text(
            stringResource(if (attaching.value) R.string.work_attaching else R.string.work_attach_image),
            color = palette.accent,
            style = StarlingsType.body,
        )
    }
}

// The labels, assignees and milestone rows of the new-issue sheet; each is shown only when the
// loaded facets offer any choices.
@Composable
private fun ColumnScope.NewIssueFacetRows(
    resources: Resources,
    facets: MutableState<IssueFacets>,
    labels: MutableState<List<String>>,
    assignees: MutableState<List<String>>,
    showAssigneePicker: MutableState<Boolean>,
    milestone: MutableState<Long?>,
) {
    // first turns false once any row has been drawn. Each later row checks it to put a divider
    // above itself, so rows are separated without a leading or trailing divider.
    var first = true

    // Marks that a row has been shown, so the next row is preceded by a divider.
    fun divider() {
        first = false
    }

    if (facets.value.labels.isNotEmpty()) {
        // The current labels are shown comma-joined, or the none string when the list is empty.
        LabelsMenuRow(
            facets.value,
            labels.value,
            true,
            labels.value.ifEmpty { null }?.joinToString(", ") ?: resources.getString(R.string.work_none),
            { labels.value = it },
        )
        divider()
    }
    if (facets.value.assignees.isNotEmpty()) {
        if (!first) WorkDivider()
        // Tapping this row only raises the flag; NewIssueSheet sees it and opens the picker sheet.
        // The chosen logins are shown comma-joined, or as the nobody string.
        WorkLabeledRow(
            resources.getString(R.string.work_assignees),
            assignees.value.ifEmpty { null }?.joinToString(", ") ?: resources.getString(R.string.work_nobody),
            { showAssigneePicker.value = true },
        )
        divider()
    }
    if (facets.value.milestones.isNotEmpty()) {
        if (!first) WorkDivider()
        // The displayed value is the second element of the facets.numbered pair whose first
        // element equals the chosen milestone. When no pair matches, the none string is shown.
        MilestoneMenuRow(
            facets.value,
            milestone.value,
            true,
            facets.value.numbered.firstOrNull { it.first == milestone.value }?.second
                ?: resources.getString(R.string.work_none),
            resources.getString(R.string.work_no_milestone),
            { milestone.value = it },
        )
    }
}

// Held in the pending selection until the linked repos are known, so no row can be linked before then.
private const val LINKED_LOADING = "\u0000linked-loading"

/**
 * Sheet that searches GitHub repositories and links a tapped one to projectId, then calls onLinked
 * with the repo the server returns. One effect loads the already linked repos once. A second
 * effect re-runs the search on each query change. The rows read both results plus the pending
 * link.
 */
@Composable
fun RepoPickerSheet(store: WorkStore, projectId: String, onDismiss: () -> Unit, onLinked: (CrmGithubRepo) -> Unit) {
    val strings: Resources = LocalContext.current.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<CrmGithubRepo>>(emptyList()) }
    val linked = remember { mutableStateOf<List<CrmGithubRepo>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // pending holds one of three things: LINKED_LOADING until the linked repos load, null when
    // rows may be tapped, or the id of the repo being linked while that request runs.
    val pending = remember { mutableStateOf<String?>(LINKED_LOADING) }

    LaunchedEffect(projectId, query.value) {
        // Rows stay blocked until the linked repos are known; a failed load shows its error and
        // is tried again on the next query change.
        if (pending.value != LINKED_LOADING) return@LaunchedEffect
        try {
            // On success pending leaves LINKED_LOADING. That unblocks the rows and stops this
            // effect from fetching again on later query changes.
            linked.value = store.client.call(WorkExtraRoutes.projectRepos(projectId)).repos
            pending.value = null
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // pending stays at the marker, so every row remains disabled and the next query change
            // tries the load again.
            error.value = e.workMessage()
        }
    }
    // Keyed on the query, so each change cancels the running search; the delay then acts as the
    // debounce. It also runs once on open with the empty query.
    LaunchedEffect(query.value) {
        delay(180)
        // Set only after the delay, so a search cancelled during its debounce never shows the
        // loading state.
        loading.value = true
        try {
            results.value = store.client.call(WorkExtraRoutes.githubRepos(query.value)).repos
            // A successful search clears the error only after the linked repos have loaded, so a
            // linked-load error stays visible until that load succeeds.
            if (pending.value != LINKED_LOADING) error.value = null
        } catch (throwable: Exception) {
            // A newer keystroke restarts this effect; a stale search must not overwrite results.
            if (throwable is CancellationException) throw throwable
            // A failed search empties the list, so results from an earlier query are not shown
            // beside the error.
            results.value = emptyList()
            error.value = throwable.workMessage()
        } finally {
            // Also runs on cancellation, so loading reads false between a cancelled search and the
            // end of the next search's 180 ms delay.
            loading.value = false
        }
    }

    WorkSheet(
        title = strings.getString(R.string.work_link_github),
        dismiss = strings.getString(R.string.work_cancel),
        onDismiss = onDismiss,
    ) {
        // Each keystroke writes the query, which restarts both effects above.
        StarlingsField(query.value, { query.value = it }, strings.getString(R.string.work_search), Modifier.padding(horizontal = 16.dp))
        error.value?.let { message -> WorkSection { WorkErrorNotice(message) } }
        WorkSection(header = { WorkHeaderTitle(strings.getString(R.string.work_available_repos)) }) {
            repoPickerRows(strings, query, results, linked, loading, pending, error, store, scope, projectId, onLinked, colors)
        }
    }
}

private fun clearFlag(ref: Ref.BooleanRef) {
    ref.element = false
}

// Content of the RepoPickerSheet: the search field, the error notice, the list of
// already linked repositories and the list of available ones.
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
        // Linked status is matched on owner and repo name, not on id, so a search result counts as
        // linked when a linked entry has the same owner/repo pair.
        val isLinked = repoPickerLinked(linked).any { it.owner == repo.owner && it.repo == repo.repo }
        // A row is tappable only when selectedId is null and the repo is not linked yet. While the
        // linked list loads, selectedId holds the marker, so every row is off.
        val enabled = repoPickerSelectedId(selectedId) == null && !isLinked
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(enabled = enabled, role = Role.Button) {
                    // repoPickerSheetLink checks selectedId again, so a tap that lands before
                    // recomposition still starts at most one link.
                    repoPickerSheetLink(scope, selectedId, store, subjectId, onChanged, linked, error, repo)
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Disabled rows dim their name to 45% alpha instead of hiding it.
                Text(
                    "${repo.owner}/${repo.repo}",
                    color = palette.primary.copy(alpha = if (enabled) 1f else 0.45f),
                    style = StarlingsType.body,
                )
                // A missing or empty label shows no caption line.
                repo.label?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = palette.secondary, style = StarlingsType.caption)
                }
            }
            // The spinner marks the row whose id is stored in selectedId, which is the repo being
            // linked.
            if (repoPickerSelectedId(selectedId) == repo.id) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = palette.secondary,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
    // With no results, placeholders show while a search runs and a note shows afterwards. The
    // note's wording depends on whether the query is empty.
    if (repoPickerRepos(repos).isEmpty() && repoPickerLoading(loading)) WorkPlaceholderRows()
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

/**
 * Writers for the filter, form and picker state holders. Each only assigns value, and any
 * composable reading that holder recomposes.
 */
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
    // The id is stored before the launch, so from the next recomposition every row is disabled and
    // this row shows the spinner.
    linkingState.value = repo.id
    scope.launch {
        try {
            // Label and milestone are sent as Patch.Omit when the repo has none and as Patch.Value
            // otherwise. The last field is true only when the linked list held no repos.
            val body = CrmProjectRepoCreate(
                projectId,
                repo.owner,
                repo.repo,
                repo.label?.let { Patch.Value(it) } ?: Patch.Omit,
                repo.milestone?.let { Patch.Value(it) } ?: Patch.Omit,
                linkedRepos.value.isEmpty(),
            )
            val resp = store.client.call(WorkExtraRoutes.addProjectRepo(body))
            // onLinked receives the repo from the response, not the search result that was tapped.
            onLinked(resp.repo)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            errorState.value = e.workMessage()
        } finally {
            // Cleared on success, failure and cancellation, so the rows unblock again. After a
            // failure, its message stays in the error holder.
            linkingState.value = null
        }
    }
}

/**
 * Reading through these helpers inside repoPickerRows still subscribes that composable to each
 * holder it reads.
 */
private fun repoPickerRepos(state: MutableState<List<CrmGithubRepo>>): List<CrmGithubRepo> = state.value
private fun repoPickerLinked(state: MutableState<List<CrmGithubRepo>>): List<CrmGithubRepo> = state.value
private fun repoPickerSelectedId(state: MutableState<String?>): String? = state.value
private fun repoPickerLoading(state: MutableState<Boolean>): Boolean = state.value
private fun repoPickerQuery(state: MutableState<String>): String = state.value

/**
 * Gives the title for each filter state, as shown in the filter bar's segments. Like sortTitle,
 * the when is exhaustive.
 */
fun stateTitle(r: Resources, state: IssueFilter.State): String = when (state) {
    IssueFilter.State.OPEN -> r.getString(R.string.work_open)
    IssueFilter.State.CLOSED -> r.getString(R.string.work_closed)
    IssueFilter.State.ALL -> r.getString(R.string.work_all)
}
