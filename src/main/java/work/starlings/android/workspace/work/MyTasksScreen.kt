/*
 * Renders the caller's open tasks, grouped into foldable sections, with a filter menu, a
 * finished-work archive and a create flow that starts from a subject picker. MyTasksScreen builds
 * the plan from WorkStore.minePlan, narrows it with the current MineFilter, and lays out one
 * LazyColumn item per non-empty section. The chosen section filter and each section's fold state
 * are read from WorkPrefs when the screen is first composed and written back on every change.
 * Dialogs for delete, create and hand-off each show while their nullable state holder is set, and
 * clear it on dismiss or on commit. MineFilterMenu reports its choices only through callbacks,
 * sectionTitle supplies the labels, and FinishedRows draws the archive.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.coroutines.launch
import work.starlings.android.MineFilter
import work.starlings.android.MineOriginFilter
import work.starlings.android.MineSectionFilter
import work.starlings.android.MyTasksPage
import work.starlings.android.R
import work.starlings.android.WorkSection
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkFoldTitle
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkMeta
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.WorkRow
import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.android.ui.WorkTopBar
import work.starlings.android.workspace.team.LocalTeamStore
import work.starlings.android.workspace.team.PeerTaskSubjectPicker

/**
 * The caller's open tasks grouped into foldable sections, with a filter menu, a
 * finished archive and a picker-led create flow.
 */
@Composable
internal fun MyTasksScreen(
    store: WorkStore,
    onBack: () -> Unit,
    onOpenTask: (String) -> Unit,
    onOpenSubject: (SubjectRef) -> Unit,
) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    // Remembered so the prefs object is built once per composition rather than on every
    // recomposition.
    val prefs = remember { WorkPrefs(context) }
    // Seeded from prefs only on first composition; afterwards the filter menu's callback updates
    // this state and prefs together, so the two stay in step.
    val sectionFilter = remember { mutableStateOf(prefs.myTasksSection) }
    // Rebuilt on each recomposition from the current section, always paired with this page's fixed
    // origin.
    val filter = MineFilter(sectionFilter.value, MyTasksPage.origin)
    // Saveable, so the archive toggle survives a configuration change; it is not stored in prefs,
    // unlike the section filter.
    val finished = rememberSaveable { mutableStateOf(false) }
    // Keyed by section wire string and seeded from each section's saved fold flag; being a
    // snapshot map, a toggle recomposes the header and rows at once.
    val folded = remember {
        mutableStateMapOf<String, Boolean>().apply {
            WorkSection.entries.forEach { put(it.wire, prefs.myTasksFolded(it.wire)) }
        }
    }
    var pickerOpen by remember { mutableStateOf(false) }
    /** A create form is pending against this subject — the picker's choice. */
    var creating by remember { mutableStateOf<SubjectRef?>(null) }
    /** A task delete (id, title) awaiting confirmation. */
    var confirming by remember { mutableStateOf<Pair<String, String>?>(null) }
    /** A hand-off awaiting a destination. */
    var handingOff by remember { mutableStateOf<HandOffRequest?>(null) }
    // Ties the error haptic to store.errorMessage, which the retry, hand-off and store actions all
    // feed.
    HapticWhenSet(Haptic.ERROR, store.errorMessage)

    // Falls back to an empty list when there is no team store or roster, so the row menus and
    // hand-off still get a list.
    val agents = LocalTeamStore.current?.roster?.agents.orEmpty()

    /** The task row menu's actions. */
    val menus = TaskMenuDoors(
        onOpenSubject,
        onOpenTask,
        { id, title -> confirming = id to title },
        agents,
        { handingOff = it },
    )

    // A hand-off's outcome reaches the user only through its message, which is written into
    // store.errorMessage and so shows up in the notice row below.
    HandOffHost(
        store = store,
        request = handingOff,
        agents = agents,
        onDismiss = { handingOff = null },
        onResult = { _, message -> store.errorMessage = message },
    )

    // Keyed on the store, so the team loads once for this store instance and again only if a
    // different store is passed.
    LaunchedEffect(store) { store.loadTeam() }

    // The confirmation is cleared before the delete starts, so the dialog closes at once rather
    // than waiting for the store call.
    confirming?.let { (taskId, taskTitle) ->
        TaskDeleteDialog(
            title = taskTitle,
            onDismiss = { confirming = null },
            onDelete = {
                confirming = null
                store.act(Haptic.DESTRUCTIVE) { store.deleteTask(taskId) }
            },
        )
    }

    if (pickerOpen) {
        // Picking a subject closes the picker and opens the editor in the same callback, so the
        // two never show together.
        PeerTaskSubjectPicker(
            client = store.client,
            onDismiss = { pickerOpen = false },
            onPick = { subject ->
                pickerOpen = false
                creating = SubjectRef.of(subject)
            },
        )
    }
    // The editor closes on any save; a draft whose canSave is false is dropped without calling the
    // store.
    creating?.let { ref ->
        TaskEditor(
            initial = TaskDraft(null),
            team = store.team,
            teamError = store.teamError,
            subjectLabel = WorkFormat.where(resources, store.kindNames, null, ref, null),
            selfEmail = store.selfEmail,
            onDismiss = { creating = null },
            onSave = { draft ->
                creating = null
                if (draft.canSave) {
                    store.act(Haptic.SUCCESS) { store.saveNewTask(draft, ref) }
                }
            },
        )
    }

    // Time and zone are read on every recomposition, so due-date bucketing reflects the moment the
    // screen last recomposed.
    val now = System.currentTimeMillis()
    val zone = ZoneId.systemDefault()
    // The unnarrowed plan tells "nothing matches the filter" apart from "nothing open".
    val everything = store.minePlan("", now)
    // This is the same plan narrowed only by origin. For example, with the LATE filter chosen, no
    // late tasks and three open tasks, shown.openCount is 0 but plan.openCount is 3, and the empty
    // note says nothing matches instead of no open tasks.
    val plan = everything.filtered(MineFilter(MineSectionFilter.ALL, MyTasksPage.origin), now, zone)
    val shown = everything.filtered(filter, now, zone)
    // Resolved once here and shared by every section header and row below.
    val foldedWord = stringResource(R.string.work_folded)
    val unfoldedWord = stringResource(R.string.work_open)
    val doneOne = stringResource(R.string.work_done)
    val fileOne = stringResource(R.string.work_file_on_github)

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        WorkTopBar(
            stringResource(R.string.work_my_tasks),
            stringResource(R.string.work_back),
            onBack,
        ) {
            // The empty query matches the one used for the plans above, so the menu's counts agree
            // with what the list shows.
            MineFilterMenu(
                store,
                "",
                filter,
                finished.value,
                { finished.value = it },
                MyTasksPage.origin,
                stringResource(R.string.work_filter_my_tasks),
            ) { next ->
                sectionFilter.value = next.section
                // Persisted so the next visit opens on the same section.
                prefs.myTasksSection = next.section
            }
        }
        // Every item has a stable key, so rows keep their state when sections appear or disappear.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Always the first item, whatever the filter or archive mode.
            item(key = "new") {
                WorkSection {
                    WorkActionRow(
                        stringResource(R.string.work_new_task_ellipsis),
                        onClick = { pickerOpen = true },
                        accent = true,
                    )
                }
            }
            // A store error message takes precedence over a refresh failure. Retry clears the
            // message first, then reloads everything in the screen's scope.
            store.let { s -> s.errorMessage ?: s.refreshFailure }?.let { message ->
                item(key = "notice") {
                    WorkSection {
                        WorkErrorNotice(
                            message,
                            retryLabel = context.resources.getString(R.string.work_retry),
                            onRetry = {
                                store.errorMessage = null
                                scope.launch { store.loadAll(refresh = true) }
                            },
                        )
                    }
                }
            }
            // The finished archive replaces the open sections while it is toggled on.
            if (finished.value) {
                // In archive mode this item is the only one between the new-task row and the
                // footer spacer.
                item(key = "finished") {
                    WorkSection { FinishedRows(store, MyTasksPage.origin) }
                }
            } else {
                // One loading mark until the first answer while nothing is open yet.
                if (!store.mineAnswered && shown.openCount == 0) {
                    // Shown only while the first answer is still pending, and dropped as soon as
                    // anything open is shown.
                    item(key = "loading") {
                        WorkSection { WorkNote(stringResource(R.string.work_loading)) }
                    }
                }
                // Sections follow WorkSection.entries order, and an empty section emits no item at
                // all, header included.
                WorkSection.entries.forEach { section ->
                    val items = shown.items(section)
                    if (items.isEmpty()) return@forEach
                    item(key = section.wire) {
                        // A section missing from the map counts as unfolded.
                        val isFolded = folded[section.wire] == true
                        // Falls back to the raw wire string when no section filter maps to this
                        // section.
                        val title = MineSectionFilter.entries.firstOrNull { it.section == section }
                            ?.let { sectionTitle(resources, it) } ?: section.wire
                        WorkSection(
                            header = {
                                WorkFoldTitle(title, isFolded, foldedWord, unfoldedWord) {
                                    // The flipped value goes both to the in-memory map, so the UI
                                    // redraws, and to prefs, so it persists.
                                    folded[section.wire] = !isFolded
                                    prefs.setMyTasksFolded(section.wire, !isFolded)
                                }
                                Spacer(Modifier.weight(1f))
                                Text(
                                    "${items.size}",
                                    color = colors.secondary,
                                    style = StarlingsType.footnote,
                                )
                            },
                        ) {
                            // A folded section keeps its header and count but draws no rows.
                            if (isFolded) return@WorkSection
                            items.forEachIndexed { index, item ->
                                if (index > 0) WorkDivider()
                                when (item) {
                                    is MineItem.Task ->
                                        SwipeDoneRow(
                                            doneLabel = doneOne,
                                            onDone = { store.complete(item.task) },
                                            // A task not yet filed as an issue can be filed on
                                            // GitHub from the secondary swipe.
                                            action = item.keys.projectId
                                                ?.takeIf { item.task.githubIssueNumber == null }
                                                ?.let { projectId ->
                                                    WorkRowAction(fileOne) {
                                                        // Offered only when the task's keys carry a project
                                                        // id and the task has no GitHub issue number yet.
                                                        store.act(Haptic.SUCCESS) { store.fileTaskOnGitHub(item, projectId) }
                                                    }
                                                },
                                            leadingIcon = Icons.AutoMirrored.Filled.OpenInNew,
                                        ) {
                                            // The menu opens from the row, while a plain tap opens
                                            // the task itself.
                                            WorkRowMenu(mineTaskMenu(resources, store, item.task, false, menus)) { open ->
                                                MineTaskRow(item, now, open) { onOpenTask(item.task.id) }
                                            }
                                        }

                                    is MineItem.Issue -> Unit
                                }
                            }
                        }
                    }
                }
                // Waits for the first answer so it never appears alongside the loading mark.
                if (shown.openCount == 0 && store.mineAnswered) {
                    item(key = "empty") {
                        WorkSection {
                            WorkNote(
                                stringResource(
                                    if (plan.openCount > 0) R.string.work_nothing_matches
                                    else R.string.work_no_open_tasks,
                                ),
                            )
                        }
                    }
                }
            }
            item(key = "foot") {
                // Trailing space so the last section is not flush against the bottom edge.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * The My tasks filter: one section at a time, each with its live count over [origin], and the
 * switch between the open sections and the finished archive.
 */
@Composable
internal fun MineFilterMenu(
    store: WorkStore,
    query: String,
    filter: MineFilter,
    finished: Boolean,
    onFinished: (Boolean) -> Unit,
    origin: MineOriginFilter,
    label: String,
    onChange: (MineFilter) -> Unit,
) {
    val r = LocalContext.current.resources
    val colors = Starlings.colors
    var expanded by remember { mutableStateOf(false) }
    val now = System.currentTimeMillis()
    val zone = ZoneId.systemDefault()
    // Counted over the given query, so the numbers track the same plan the caller lists.
    val plan = store.minePlan(query, now)
    Box {
        // Accent once anything is narrowed.
        WorkIconButton(
            Icons.Filled.FilterList,
            label,
            { expanded = true },
            if (finished || filter.section != MineSectionFilter.ALL) colors.accent else colors.secondary,
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            shape = RoundedCornerShape(14.dp),
            containerColor = colors.elevated,
        ) {
            for (section in MineSectionFilter.entries) {
                // Each choice shows its own live count: the plan is narrowed by that section and
                // the given origin, then counted at this moment.
                val count = plan.count(MineFilter(section, origin), now, zone)
                // Picking a section always leaves the archive, and the choice is shown as selected
                // only while the archive is off.
                MenuChoice(
                    label = r.getString(R.string.work_counted, sectionTitle(r, section), count.toString()),
                    selected = !finished && section == filter.section,
                    onClick = {
                        expanded = false
                        onFinished(false)
                        onChange(MineFilter(section, origin))
                    },
                )
            }
            HorizontalDivider(color = colors.border)
            // Toggles the archive and never shows as selected; its label reads hide or show
            // according to the current state.
            MenuChoice(
                label = r.getString(if (finished) R.string.work_hide_finished else R.string.work_show_finished),
                selected = false,
                onClick = {
                    expanded = false
                    onFinished(!finished)
                },
            )
        }
    }
}

/** The title of one section filter. */
internal fun sectionTitle(r: Resources, filter: MineSectionFilter): String = r.getString(
    when (filter) {
        // The when covers every MineSectionFilter entry with no else branch, so a new entry will
        // not compile until it gets a title here.
        MineSectionFilter.ALL -> R.string.work_filter_all_open
        MineSectionFilter.FOCUS -> R.string.work_filter_focus
        MineSectionFilter.INBOX -> R.string.work_filter_unfiled
        MineSectionFilter.LATE -> R.string.work_filter_late
        MineSectionFilter.TODAY -> R.string.work_filter_today
        MineSectionFilter.SOON -> R.string.work_filter_soon
        MineSectionFilter.UNDATED -> R.string.work_filter_undated
    },
)

/** The week's finished work of [origin], each row reopening from its menu. */
@Composable
internal fun FinishedRows(store: WorkStore, origin: MineOriginFilter) {
    val r = LocalContext.current.resources
    // Narrows the store's recently closed work to the given origin.
    val shown = RecentlyFinished.shown(store.recentlyClosed, origin)
    // Retry runs refreshMine through store.act, so failures go through the same path as the other
    // store actions.
    store.recentlyClosedError?.let { WorkErrorNotice(it, r.getString(R.string.work_retry), { store.act { store.refreshMine() } }) }
    // The empty note is skipped while there is an error, so an error notice is never followed by a
    // note saying nothing is finished.
    if (shown.isEmpty() && store.recentlyClosedError == null) WorkNote(r.getString(R.string.work_nothing_finished))
    shown.forEachIndexed { index, item ->
        if (index > 0) WorkDivider()
        // Reopening is the only action offered, and a long press opens it; the subject title
        // appears as meta only when present.
        WorkRowMenu(listOf(WorkRowAction(r.getString(R.string.work_reopen), run = { store.reopen(item) }))) { openMenu ->
            WorkRow(title = item.title, onLongClick = openMenu, meta = { item.subjectTitle?.let { WorkMeta(it) } })
        }
    }
}
