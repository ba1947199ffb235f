/*
 * Builds the Work tab's root page as one scrolling column of sections, and owns the page-local
 * state that decides which section is folded, which filters apply and which sheet or dialog is
 * open. Fold and filter values start from WorkPrefs and UnownedPrefs, and each change is written
 * back to them. The sections hand items up through small lambdas that set one of the sheet states,
 * and the sheets are then drawn after the page. A route's focus is applied once the inbox has
 * loaded. With a split, the column gets a fixed width and the split's detail fills the rest of the
 * row.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.coroutines.launch
import work.starlings.android.MineOriginFilter
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkFoldTitle
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSidebarRow
import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.DecisionAsk
import work.starlings.contracts.InboxDecisionItem
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.InboxQuestionItem
import work.starlings.contracts.KindNames
import work.starlings.contracts.QuickNote

/**
 * The Work tab's root page: the subject search, the My tasks and Browse rows, the inbox with its
 * quick notes, the week's activity, the member's own work, the unowned pool, recently finished
 * work and the ranked subjects. In the split view the page given in [split] stands beside it.
 */
@Composable
internal fun WorkOverview(
    store: WorkStore,
    search: String,
    onSearch: (String) -> Unit,
    trail: List<String>,
    onTrail: (List<String>) -> Unit,
    initialOverview: WorkRoute.Overview?,
    onOverviewSynced: () -> Unit,
    onMine: (String) -> Unit,
    onIssue: (CrmIssueWire) -> Unit,
    onSubject: (CrmSubjectWire) -> Unit,
    onSubjectAt: (SubjectRef, SubjectPane?, String?) -> Unit,
    onBrowse: () -> Unit,
    onMyTasks: () -> Unit,
    inbox: InboxDoors,
    keepDoors: KeepDoors?,
    split: WorkSplit?,
) {
    val context = LocalContext.current
    val r = context.resources
    // Both prefs objects are remembered, so they are built once while this composable stays in the
    // composition rather than on each recomposition.
    val prefs = remember { WorkPrefs(context) }
    val unownedPrefs = remember { UnownedPrefs(context) }
    val scope = rememberCoroutineScope()
    // Folds and filters are read from the prefs once and written back on every change.
    var folds by remember { mutableStateOf(FOLDS.associateWith { prefs.folded(it) }) }
    // A block missing from the map counts as open, so its first toggle folds it. For example,
    // folds["inbox"] == true gives next = false. The pref is written first and the map is then
    // replaced, which triggers a recomposition.
    val fold = { block: String ->
        val next = folds[block] != true
        prefs.setFolded(block, next)
        folds = folds + (block to next)
    }
    // These are seeded from prefs only on first composition. Each setter below also writes the
    // pref, so state and storage stay in step.
    var inboxFilter by remember { mutableStateOf(prefs.inboxFilter) }
    var unownedOrigin by remember { mutableStateOf(unownedPrefs.origin) }
    var unownedHidden by remember { mutableStateOf(unownedPrefs.hidden) }
    // The sheets this page opens: one decision, question, follow-up or quick note at a time.
    var decision by remember { mutableStateOf<DecisionAsk?>(null) }
    var question by remember { mutableStateOf<AttentionRequest?>(null) }
    var followUp by remember { mutableStateOf<InboxFollowUpItem?>(null) }
    var filing by remember { mutableStateOf<QuickNote?>(null) }
    var capturing by remember { mutableStateOf(false) }
    // Set by the Mine section's "set GitHub username" row, and cleared when the login dialog is
    // dismissed.
    var askingLogin by remember { mutableStateOf(false) }
    // Holds the task id and title that the task menu asks to delete, until the delete dialog is
    // confirmed or dismissed.
    var deleting by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Set by the Add menu or by the start-lead door. The editor sheet is shown while this is
    // non-null.
    var creating by remember { mutableStateOf<SubjectEditorTarget?>(null) }
    // The follow-up and start-lead doors the tab hands in open nothing themselves; this page shows their sheets.
    // A sales touch starts a lead prefilled from the touch.
    val doors = InboxDoors(inbox.openSubject, inbox.openIssue, { followUp = it }, { creating = SubjectEditorTarget(CrmSubjectKind.LEAD, prefill = LeadPrefill.of(it.touch)) }, inbox.openTask)
    // The task menus open a subject with no pane and no create action, and send a delete request
    // to the confirmation dialog instead of deleting at once.
    val taskDoors = TaskMenuDoors(
        openSubject = { onSubjectAt(it, null, null) },
        openTask = onMine,
        confirmDelete = { id, title -> deleting = id to title },
    )
    // The subject rows' menus and their sheets, as in Browse.
    val sheets = remember { SubjectSheets() }
    // The sheets object is remembered, so a sheet opened from a row menu survives recomposition.
    // Its open-subject callback turns the wire subject into a SubjectRef.
    val subjectDoors = sheets.doors({ subject, pane, create -> onSubjectAt(SubjectRef.of(subject), pane, create) }, keepDoors, rememberCoreDoors())

    // A route such as /work?decision=… opens the inbox on that item once the inbox holds it.
    LaunchedEffect(initialOverview, store.inbox) {
        // The effect is keyed on store.inbox as well, so it runs again when the inbox arrives. It
        // does nothing until both the route and the inbox are present, which also delays
        // onOverviewSynced until then.
        val route = initialOverview ?: return@LaunchedEffect
        val items = store.inbox?.items ?: return@LaunchedEffect
        // This only unfolds. An inbox that is already open stays open, and other focuses leave the
        // folds alone.
        if (route.focus == WorkRoute.Focus.INBOX && folds["inbox"] == true) fold("inbox")
        // An id that is not among the current items yields null, so that sheet stays closed.
        route.decisionId?.let { id ->
            decision = items.filterIsInstance<InboxDecisionItem>().firstOrNull { it.ask.id == id }?.ask
        }
        route.questionId?.let { id ->
            question = items.filterIsInstance<InboxQuestionItem>().firstOrNull { it.request.id == id }?.request
        }
        route.followUpId?.let { id ->
            followUp = items.filterIsInstance<InboxFollowUpItem>().firstOrNull { it.meeting.id == id }
        }
        // Reports that the route has been applied. It is reached only on the path where both the
        // route and the inbox were present.
        onOverviewSynced()
    }

    // Read once per recomposition, so the Mine and unowned sections plan against the same instant.
    val now = System.currentTimeMillis()
    val zone = ZoneId.systemDefault()
    // The page is a lambda, so the same column can be placed either full-size or at a fixed width
    // beside the split detail.
    val page = @Composable { modifier: Modifier ->
        Column(
            modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StarlingsField(
                    value = search,
                    onValueChange = onSearch,
                    placeholder = stringResource(R.string.work_search),
                    modifier = Modifier.weight(1f),
                )
                AddMenu(store.kindNames, onQuickNote = { capturing = true }, onNew = { creating = SubjectEditorTarget(it) })
            }
            WorkSection {
                // The row is highlighted only when a split exists and reports My tasks as
                // selected.
                MyTasksSidebarRow(split?.myTasksSelected == true, onMyTasks)
                WorkDivider()
                WorkSidebarRow(
                    icon = Icons.Filled.GridView,
                    title = stringResource(R.string.work_browse_subjects),
                    onClick = onBrowse,
                    headerBold = true,
                )
                // The Keep row and its divider appear only when keep doors are provided.
                keepDoors?.let { keep ->
                    WorkDivider()
                    WorkSidebarRow(icon = Icons.Filled.Lock, title = stringResource(R.string.keep_title), onClick = keep.open, headerBold = true)
                }
            }
            InboxBlock(
                store = store,
                query = search,
                filter = inboxFilter,
                onFilter = { inboxFilter = it; prefs.inboxFilter = it },
                folded = folds["inbox"] == true,
                onFold = { fold("inbox") },
                fileFolded = folds["file"] == true,
                onFileFold = { fold("file") },
                doors = doors,
                openDecision = { decision = it },
                openQuestion = { question = it },
                onFileNote = { filing = it },
            )
            ActivityBlock(
                store = store,
                query = search,
                folded = folds["activity"] == true,
                onFold = { fold("activity") },
                onOpen = { onSubjectAt(it, null, null) },
            )
            // The trailing lambda is the login request, which opens the GitHub login dialog.
            MineBlock(store, search, folds["mine"] == true, { fold("mine") }, now, prefs, taskDoors, onMine, onIssue) {
                askingLogin = true
            }
            // The plan is computed outside the section body, so the header's filter menu has it
            // even while the section is folded.
            val unowned = store.unownedPlan(search, now)
            WorkSection(
                actions = {
                    WorkFoldTitle(r.getString(R.string.work_unowned), folds["unowned"] == true, r.getString(R.string.work_folded), r.getString(R.string.work_open), { fold("unowned") })
                    Spacer(Modifier.weight(1f))
                    UnownedFilterMenu(
                        unowned, unownedOrigin, unownedHidden, store.unownedIssueSubjects,
                        { unownedOrigin = it; unownedPrefs.origin = it },
                        { unownedHidden = it; unownedPrefs.hidden = it },
                    )
                },
                footer = r.getString(R.string.work_unowned_footer),
            ) {
                // When folded, only the header with its title and filter menu is drawn.
                if (folds["unowned"] == true) return@WorkSection
                // The retry goes through refreshMine, the same refresh the Mine section uses.
                store.unownedError?.let { WorkErrorNotice(it, r.getString(R.string.work_retry), { store.act { store.refreshMine() } }) }
                // Hidden subjects are removed first. The rest is then filtered by a MineFilter
                // that sets only the unowned origin.
                val shown = UnownedSubjects.shown(unowned, unownedHidden, store.unownedIssueSubjects)
                    .filtered(work.starlings.android.MineFilter(origin = unownedOrigin), now, zone)
                // The "nothing matches" note is skipped while an error notice is showing, so the
                // two never appear together.
                if (shown.order.isEmpty() && store.unownedError == null) WorkNote(r.getString(R.string.work_nothing_matches))
                shown.order.forEachIndexed { index, item ->
                    if (index > 0) WorkDivider()
                    MineItemRow(store, item, unowned = true, now, taskDoors, onMine, onIssue)
                }
            }
            // This uses the saved Mine filter's origin, not the unowned origin chosen above.
            RecentlyFinishedBlock(store, folds["finished"] == true, { fold("finished") }, prefs.mineFilter.origin)
            SubjectsBlock(store, search, trail, onTrail, split, subjectDoors, onSubject)
            Spacer(Modifier.padding(bottom = 24.dp))
        }
    }
    if (split == null) {
        page(Modifier.fillMaxSize())
    } else {
        Row(Modifier.fillMaxSize()) {
            page(Modifier.width(360.dp))
            // A split without a detail leaves the right-hand box empty.
            Box(Modifier.weight(1f)) { split.detail?.invoke() }
        }
    }

    // On answer, the decision item is looked up again by id in the current inbox. If it is no
    // longer there, nothing is sent. Closing the sheet is left to onDismiss.
    decision?.let { ask ->
        DecisionSheet(ask, onDismiss = { decision = null }) { option, note ->
            store.inbox?.items?.filterIsInstance<InboxDecisionItem>()?.firstOrNull { it.ask.id == ask.id }
                ?.let { store.answerDecision(it, option, note) }
        }
    }
    question?.let { QuestionSheet(store, it) { question = null } }
    followUp?.let { FollowUpSheet(store, it) { followUp = null } }
    filing?.let { FileNoteSheet(store, it) { filing = null } }
    if (capturing) QuickNoteSheet(store) { capturing = false }
    // Subjects opened from these sheets land on the TALK pane. Sheet errors go to the store's
    // errorMessage.
    SubjectSheetsHost(store, sheets, { onSubjectAt(it, SubjectPane.TALK, null) }, { store.errorMessage = it })
    // A new subject in the subject editor; the saved subject opens.
    creating?.let { target ->
        SubjectEditorSheet(store, target, { creating = null }) { saved ->
            creating = null
            // The saved subject is opened using the kind the editor was started with, plus the id
            // and title returned on save.
            onSubjectAt(SubjectRef(target.kind, saved.id, saved.title), null, null)
        }
    }
    if (askingLogin) {
        // The login is saved in this page's scope. A failure becomes the store's errorMessage, and
        // closing the dialog is left to its own onDismiss.
        GithubLoginDialog(onDismiss = { askingLogin = false }) { login ->
            scope.launch { runCatching { store.setGithubLogin(login) }.onFailure { store.errorMessage = workMessage(it) } }
        }
    }
    deleting?.let { (id, title) ->
        TaskDeleteDialog(title, onDismiss = { deleting = null }) {
            // The pair is cleared before the delete starts, so the dialog closes without waiting
            // for the store.
            deleting = null
            store.act { store.delete(id) }
        }
    }
}

/** The overview's fold keys, each saved under its own name. */
private val FOLDS = listOf("inbox", "file", "activity", "mine", "unowned", "finished", "subjects")

/** The "Add…" button: a new project, lead or quick note. */
@Composable
private fun AddMenu(names: KindNames, onQuickNote: () -> Unit, onNew: (CrmSubjectKind) -> Unit) {
    // Whether the dropdown is open. It is local to each AddMenu instance.
    var open by remember { mutableStateOf(false) }
    Box {
        WorkIconButton(Icons.Filled.Add, stringResource(R.string.work_add_menu), { open = true })
        DropdownMenu(open, { open = false }, containerColor = Starlings.colors.elevated) {
            // The project and lead labels embed the team's kind names through
            // SubjectKindNames.mid.
            val items = listOf(
                stringResource(R.string.work_new_project_menu, SubjectKindNames.mid(names.project.singular)) to { onNew(CrmSubjectKind.PROJECT) },
                stringResource(R.string.work_new_lead_menu, SubjectKindNames.mid(names.lead.singular)) to { onNew(CrmSubjectKind.LEAD) },
                stringResource(R.string.work_new_quick_note_menu) to onQuickNote,
            )
            // Each item closes the menu before running its action.
            for ((title, choose) in items) {
                DropdownMenuItem(
                    text = { Text(title, color = Starlings.colors.primary, style = StarlingsType.body) },
                    onClick = { open = false; choose() },
                )
            }
        }
    }
}

/** The member's own tasks and issues, planned by due day, with the saved Mine filter. */
@Composable
private fun MineBlock(
    store: WorkStore,
    query: String,
    folded: Boolean,
    onFold: () -> Unit,
    now: Long,
    prefs: WorkPrefs,
    doors: TaskMenuDoors,
    onMine: (String) -> Unit,
    onIssue: (CrmIssueWire) -> Unit,
    onAskLogin: () -> Unit,
) {
    val r = LocalContext.current.resources
    // The plan uses the saved Mine filter, which is read from prefs on every recomposition.
    val plan = store.minePlan(query, prefs.mineFilter, now)
    WorkSection(
        actions = {
            WorkFoldTitle(r.getString(R.string.work_mine), folded, r.getString(R.string.work_folded), r.getString(R.string.work_open), onFold)
        },
        footer = store.githubLogin?.let { r.getString(R.string.work_matched_github) },
    ) {
        // A folded section keeps its header and footer but draws no rows.
        if (folded) return@WorkSection
        store.refreshFailure?.let { WorkErrorNotice(it, r.getString(R.string.work_retry), { store.act { store.refreshMine() } }) }
        // "Nothing assigned" waits for the first Mine answer and is hidden while a refresh failure
        // is shown.
        if (plan.order.isEmpty() && store.mineAnswered && store.refreshFailure == null) WorkNote(r.getString(R.string.work_nothing_assigned))
        // A single flag across all sections puts a divider between consecutive items, including
        // across a section change, but never before the first item.
        var first = true
        // Sections appear in the enum's declared order, and empty ones are skipped along with
        // their bucket line.
        for (section in work.starlings.android.WorkSection.entries) {
            val items = plan.items(section)
            if (items.isEmpty()) continue
            BucketLine(mineSectionTitle(r, section))
            items.forEach { item ->
                if (!first) WorkDivider()
                first = false
                MineItemRow(store, item, unowned = false, now, doors, onMine, onIssue)
            }
        }
        // Issues are matched through the GitHub username; without one, ask for it.
        if (store.mineAnswered && store.githubLogin == null) {
            // The row only appears once Mine has answered, so it does not flash before the login
            // is known.
            WorkDivider()
            WorkActionRow(r.getString(R.string.work_set_github_username), onClick = onAskLogin)
        }
    }
}

/** A Mine or unowned row: a task swipes to done, an issue opens; both carry their menu. */
@Composable
private fun MineItemRow(
    store: WorkStore,
    item: MineItem,
    unowned: Boolean,
    now: Long,
    doors: TaskMenuDoors,
    onMine: (String) -> Unit,
    onIssue: (CrmIssueWire) -> Unit,
) {
    val r = LocalContext.current.resources
    // A task row gets the task menu and swipes to complete. An unowned issue gets the
    // unowned-issue menu with an empty list and a no-op callback. An own issue gets the state
    // menu.
    when (item) {
        is MineItem.Task -> work.starlings.android.ui.WorkRowMenu(mineTaskMenu(r, store, item.task, unowned, doors)) { openMenu ->
            SwipeDoneRow(r.getString(R.string.work_done), { store.complete(item.task) }) {
                MineTaskRow(item, now, onLongClick = openMenu) { onMine(item.task.id) }
            }
        }
        is MineItem.Issue -> {
            val menu = if (unowned) unownedIssueMenu(r, store, item.issue, emptyList()) {} else issueStateMenu(r, store, item.issue, null)
            work.starlings.android.ui.WorkRowMenu(menu) { openMenu ->
                MineIssueRow(item.issue, onLongClick = openMenu) { onIssue(item.issue) }
            }
        }
    }
}

/** The title of one Mine section. */
private fun mineSectionTitle(r: android.content.res.Resources, section: work.starlings.android.WorkSection): String = r.getString(
    when (section) {
        // The INBOX section is titled with the "unfiled" string.
        work.starlings.android.WorkSection.INBOX -> R.string.work_filter_unfiled
        work.starlings.android.WorkSection.LATE -> R.string.work_filter_late
        work.starlings.android.WorkSection.TODAY -> R.string.work_filter_today
        work.starlings.android.WorkSection.SOON -> R.string.work_filter_soon
        work.starlings.android.WorkSection.UNDATED -> R.string.work_filter_undated
    },
)

/** The week's finished work, with a way to reopen each item. */
@Composable
private fun RecentlyFinishedBlock(store: WorkStore, folded: Boolean, onFold: () -> Unit, origin: MineOriginFilter) {
    val r = LocalContext.current.resources
    // The count in the title is the filtered size, so it still shows while the section is folded.
    val shown = RecentlyFinished.shown(store.recentlyClosed, origin)
    WorkSection(
        actions = {
            WorkFoldTitle(r.getString(R.string.work_recently_finished_count, shown.size.toString()), folded, r.getString(R.string.work_folded), r.getString(R.string.work_open), onFold)
        },
    ) {
        // Rows are drawn only when the section is open.
        if (!folded) FinishedRows(store, origin)
    }
}

/** The member's subjects, ranked; while searching, every match is a candidate. */
@Composable
private fun SubjectsBlock(
    store: WorkStore,
    search: String,
    trail: List<String>,
    onTrail: (List<String>) -> Unit,
    split: WorkSplit?,
    doors: SubjectMenuDoors,
    onSubject: (CrmSubjectWire) -> Unit,
) {
    val r = LocalContext.current.resources
    // The rail takes all subjects plus partners, with a searching flag set for non-blank search,
    // an empty set, the current time, the selected subject and the current trail.
    val subjects = SubjectRail.rail(
        store.getAllSubjects() + store.partners, store.states, search.isNotBlank(), emptySet(),
        System.currentTimeMillis(), split?.selectedSubject, trail,
    )
    // The order shown is kept as the trail, so a subject being looked at holds its place.
    LaunchedEffect(subjects.map { it.id }) { syncRailOrder(subjects.map { it.id }, trail, onTrail) }
    WorkSection(
        header = { work.starlings.android.ui.WorkHeaderTitle(stringResource(R.string.work_subjects)) },
    ) {
        // The retry reloads all subjects with the argument true.
        store.subjectsError?.let { WorkErrorNotice(it, r.getString(R.string.work_retry), { store.act { store.loadAll(true) } }) }
        if (subjects.isEmpty() && store.subjectsError == null) {
            // The empty note depends on whether a search is active.
            WorkNote(r.getString(if (search.isBlank()) R.string.work_no_active_subjects else R.string.work_nothing_matches))
        }
        subjects.forEachIndexed { index, subject ->
            if (index > 0) WorkDivider()
            // Rows here never show an unread mark. The row is selected when its id matches the
            // split's selected subject.
            SubjectRow(
                wire = subject,
                state = store.states.resolved(subject),
                detail = WorkFormat.subjectDetail(r, store.kindNames, subject, System.currentTimeMillis()),
                hasUnread = false,
                selected = split?.selectedSubject == subject.id,
                menu = subjectRowMenu(r, store, subject, doors),
            ) { onSubject(subject) }
        }
    }
}

/**
 * Sidebar entry for the my-tasks screen.
 */
@Composable
internal fun MyTasksSidebarRow(selected: Boolean, onClick: () -> Unit) {
    val colors = Starlings.colors
    // The label serves both as the title and as the start of the accessibility description.
    val label = stringResource(R.string.work_my_tasks)
    WorkSidebarRow(
        glyph = Icons.Filled.CheckCircle,
        title = label,
        detail = "",
        // Identity, not a count; the trailing cluster stays clear.
        onClick = onClick,
        modifier = if (selected) Modifier.background(colors.selected) else Modifier,
        descriptionLabel = label + ". " + stringResource(R.string.work_my_tasks_hint),
        headerBold = true,
    )
}
