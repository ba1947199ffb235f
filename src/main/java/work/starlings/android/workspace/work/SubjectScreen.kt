/*
 * Draws one CRM subject's screen: a top bar, a switcher over the panes that `SubjectPanes` allows,
 * the chosen pane, and the sheets that create tasks, interactions, issues and documents.
 * `SubjectScreen` owns the screen-level state (chosen pane, open sheets, reader overlays). It
 * builds per-subject state holders keyed on the subject id and starts their loads in one effect.
 * While an interaction or a document is being read, only that reader is drawn and the function
 * returns early. The task pane and its rows, the pane labels, the top-bar actions and small
 * `MutableState` getters and setters complete the file.
 */
package work.starlings.android.workspace.work

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkTopBar
import work.starlings.android.ui.isRegularWidth
import work.starlings.android.workspace.docs.DocsRailState
import work.starlings.android.workspace.team.LocalTeamStore
import work.starlings.android.workspace.team.ThreadAddress
import work.starlings.android.workspace.team.ThreadFocus
import work.starlings.android.workspace.team.ThreadRefDoors
import work.starlings.android.workspace.team.ThreadStore
import work.starlings.android.workspace.team.TeamStore
import work.starlings.android.workspace.team.SubjectTalk
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmInteraction
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmTaskWire
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import work.starlings.android.ui.WorkMeta
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.StarlingsType
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import java.util.concurrent.CancellationException
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticPulseEffect
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.ui.WorkSection
import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.workspace.FavoriteTargets
import work.starlings.android.workspace.favoriteRowAction
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.filled.Link
import work.starlings.android.WorkDueFilter
import work.starlings.android.WorkSideFilter
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.WorkIconButton
import work.starlings.android.workspace.team.ThreadOptionsButton
import androidx.compose.foundation.border
import androidx.compose.ui.semantics.selected
import work.starlings.android.ui.StarlingsRadius
/**
 * One CRM subject: a top bar, a pane switcher and the chosen pane, plus the
 * sheets that create tasks, interactions and issues on it.
 */
@Composable
fun SubjectScreen(
    store: WorkStore,
    subject: SubjectRef,
    onBack: () -> Unit,
    onOpenIssue: (CrmIssueWire, String) -> Unit,
    request: WorkRoute.Subject? = null,
    onRequestTaken: () -> Unit = {},
    onOpenSubject: (SubjectRef) -> Unit = {},
    onOpenContact: (String) -> Unit = {},
    onOpenIssueRef: (String, String, Long, String?) -> Unit = { _, _, _, _ -> },
    onReplaceSubject: (SubjectRef) -> Unit = {},
    onOpenTask: (CrmTaskWire, SubjectRef) -> Unit,
) {
    val colors = Starlings.colors
    // Saved across configuration changes and keyed on the subject id, so opening a different
    // subject starts again at OVERVIEW, while a rotation keeps the chosen pane.
    var pane by rememberSaveable(subject.id) { mutableStateOf(SubjectPane.OVERVIEW) }
    // The `MutableState` object itself is kept, beside the delegated var, because `topBarActions`
    // receives the state and opens the task editor by writing to it.
    val newTaskState = remember { mutableStateOf<TaskDraft?>(null) }
    var newTask by newTaskState
    // Same pattern as the task draft: `topBarActions` flips this flag through the state object to
    // show `NewIssueSheet`.
    val newIssueState = remember { mutableStateOf(false) }
    var newIssue by newIssueState
    // Written both by the documents pane through `onSheet` and by the top-bar link and
    // new-document buttons.
    val documentsSheetState = remember { mutableStateOf<DocumentsSheet?>(null) }
    var documentsSheet by documentsSheetState
    // The document opened from the documents pane: id to title.
    var documentPair by remember(subject.id) {
        mutableStateOf<Pair<String, String>?>(null)
    }
    // Keyed on the subject id only: a new id builds fresh holders, while a `SubjectRef` that
    // differs only in title keeps the existing ones.
    val tasks = remember(subject.id) { SubjectTasksState(store, subject) }
    // Projects only.
    val issues = remember(subject.id) { if (subject.isProject) SubjectIssuesState(store, subject.id) else null }
    // Keyed on the store rather than the subject, so the docs rail state outlives a switch to
    // another subject.
    val docs = remember(store) { DocsRailState(store.docs) }
    val overview = remember(subject.id) { SubjectOverviewState(store, subject) }
    val history = remember(subject.id) { SubjectHistoryState(store, subject) }
    val interactionDraftState = remember(subject.id) { mutableStateOf<InteractionDraft?>(null) }
    var interactionDraft by interactionDraftState
    // While this is non-null, the screen draws only `InteractionReader` and none of the panes or
    // sheets.
    var viewing by remember(subject.id) { mutableStateOf<CrmInteraction?>(null) }
    // The subject's organization, when the detail names one.
    val relation = overview.detail?.let { detail ->
        detail.organizationId?.takeIf { it.isNotEmpty() }?.let { organizationId ->
            Relation(organizationId, detail.organizationName ?: organizationId)
        }
    }
    val team = LocalTeamStore.current
    // The thread address captures the kind, id and title once per id; a later rename with the same
    // id keeps the old title here.
    val address = remember(subject.id) { ThreadAddress.subject(subject.kind, subject.id, subject.title) }
    // One thread store per subject, shared by the top-bar thread options and the talk pane so both
    // act on the same thread.
    val thread = remember(subject.id) { ThreadStore(store.owner) }
    val scope = rememberCoroutineScope()
    var talkFocus by remember(subject.id) { mutableStateOf<ThreadFocus?>(null) }
    // Doors for the refs shown inside the thread's timeline.
    val doors = remember(subject.id) {
        // The task door reads the task by id and opens it. `runCatching` turns a failed read into
        // `null`, so nothing opens and no error is shown. The issue door forwards its three values
        // plus this subject's id. The third door returns the screen to the overview.
        ThreadRefDoors(
            { taskId ->
                scope.launch { runCatching { store.readTask(taskId) }.getOrNull()?.let { onOpenTask(it, subject) } }
            },
            { projectId, issueId, number -> onOpenIssueRef(projectId, issueId, number, subject.id) },
            { pane = SubjectPane.OVERVIEW },
        )
    }
    var showResolved by rememberSaveable(subject.id) { mutableStateOf<Boolean?>(null) }
    // One filter per subject, shared by the board surfaces.
    val boardFilter = remember(subject.id) { BoardFilter() }
    val resources = LocalContext.current.resources
    // Reruns whenever `request` changes; a `null` request does nothing. `SubjectPanes.requested`
    // may name a pane, and `null` keeps the current one. The create value then opens one sheet:
    // for example `"task"` sets a fresh `TaskDraft`, and `"issue"` opens the issue sheet only on
    // projects. Any other value opens nothing. `onRequestTaken` runs last so the caller can clear
    // the request.
    LaunchedEffect(request) {
        val route = request ?: return@LaunchedEffect
        SubjectPanes.requested(route.pane, route.create)?.let { pane = it }
        when (route.create) {
            "task" -> newTask = TaskDraft()
            "issue" -> if (subject.isProject) newIssue = true
            "document" -> documentsSheet = DocumentsSheet.NEW
        }
        onRequestTaken()
    }
    // Project goals for the task editor.
    var goals by remember(subject.id) { mutableStateOf(emptyList<CrmGoal>()) }
    // The issue and history loads are launched as child coroutines, so they run alongside the
    // tasks load. Tasks, team and goals then load one after another in this coroutine. Events skip
    // history, and only projects fetch goals. Everything is cancelled when the id changes or the
    // screen leaves composition.
    LaunchedEffect(subject.id) {
        launch { issues?.load() }
        if (subject.kind != CrmSubjectKind.EVENT) {
            launch { history.load() }
        }
        tasks.load()
        store.loadTeam()
        if (subject.isProject) goals = store.goals(subject.id)
    }
    // Narrow screens, or no team session, show one pane at a time.
    val compact = !isRegularWidth() || team == null
    // The Talk pane is dropped whenever there is no team session, since `SubjectTalkPane` needs a
    // `TeamStore` to draw anything.
    val showing = SubjectPanes.shown(
        subject.kind.value,
        issues?.linked == true,
        true,
        compact,
    ).filter { it != SubjectPane.TALK || team != null }
    // Resolves the saved pane against the list actually shown. The result, not `pane`, drives the
    // switcher highlight, the top-bar actions and the pane drawn below; `pane` itself is not
    // rewritten.
    val current = SubjectPanes.showing(
        pane,
        showing,
        compact,
        subject.isProject,
    )
    // Copied to a local `val` because a delegated var cannot be smart-cast to non-null.
    val interaction = viewing
    if (interaction != null) {
        // The reader's close callback clears `viewing`, which brings back the subject on the next
        // composition.
        InteractionReader(store, history, interaction, relation) { viewing = null }
        return
    }
    // Same local copy for smart casting. The early return below also keeps the creation sheets out
    // of composition while a document is read.
    val document = documentPair
    if (document != null) {
        // The system back closes the document and returns to the subject.
        BackHandler { documentPair = null }
        Column(modifier = Modifier.fillMaxSize().background(colors.canvas)) {
            WorkTopBar(document.second, stringResource(R.string.work_back), { documentPair = null })
            SubjectDocumentReader(store, docs, document.first)
        }
        return
    }
    Column(modifier = Modifier.fillMaxSize().background(colors.canvas)) {
        // The pane's own actions; the talk pane, where it is one, carries the thread options.
        WorkTopBar(subject.title, stringResource(R.string.work_back), onBack) {
            // States are passed rather than values so the top-bar buttons can open sheets.
            // `SubjectPane.TALK in showing` tells the overview to carry the thread options only
            // when Talk has no segment of its own.
            topBarActions(current, tasks, colors, subject, interactionDraftState, relation, store, boardFilter, issues, team, SubjectPane.TALK in showing, newTaskState, newIssueState, documentsSheetState, address, thread)
        }
        SubjectPlanNotice(store, subject)
        // With a single pane there is nothing to switch, so no switcher is drawn. Counts feed the
        // labels: three open tasks turn the tasks label into its counted form, while zero leaves
        // it bare.
        if (showing.size > 1) {
            Segmented(
                showing.map { option ->
                    option to paneLabel(
                        resources,
                        option,
                        tasks.open.size,
                        issues?.issues?.size ?: 0,
                        history.interactions.size,
                    )
                },
                current,
                onPick = { pane = it },
            )
        }
        // Built once and used in two places: as the full Talk pane, and as the left half of the
        // wide overview. Without a team it draws nothing.
        val talk: @Composable (Modifier) -> Unit = { modifier ->
            if (team != null) {
                SubjectTalkPane(team, address, store, thread, doors, talkFocus, { talkFocus = null }, modifier)
            }
        }
        // `onNew` maps the pane a shortcut names to the sheet it opens. Any pane not listed, TASKS
        // included, opens a blank task editor.
        val overviewContent: @Composable (Modifier) -> Unit = { modifier ->
            SubjectOverviewPane(
                store, overview, tasks, issues, history, thread.thread?.inboundAddress,
                onOpenPane = { pane = it },
                onNew = { created ->
                    when (created) {
                        SubjectPane.ISSUES -> newIssue = true
                        SubjectPane.DOCUMENTS -> documentsSheet = DocumentsSheet.NEW
                        SubjectPane.INTERACTIONS -> interactionDraft = InteractionDraft.new(subject, relation)
                        else -> newTask = TaskDraft()
                    }
                },
                onOpenTask = { task -> onOpenTask(task, subject) },
                onOpenSubject = onReplaceSubject,
                onOpenContact = onOpenContact,
                modifier = modifier,
            )
        }
        // `paneLabel` lists all ten panes without an `else`, and nine of them have branches here.
        // So the `else` branch draws the tasks pane.
        when (current) {
            SubjectPane.INTERACTIONS -> SubjectHistoryPane(history) { viewing = it }
            // A board card's trace moves the focus to its thread message and switches to Talk. The
            // talk pane then receives that focus through `talkFocus`.
            SubjectPane.BOARD -> ProjectBoardPane(
                store, subject, { task -> onOpenTask(task, subject) }, filter = boardFilter,
                onOpenTrace = { trace ->
                    // A board card opens its own thread in the talk pane.
                    talkFocus = ThreadFocus(trace.threadId, trace.messageId)
                    pane = SubjectPane.TALK
                },
                onOpenIssue = { issue -> onOpenIssue(issue, subject.id) },
            )
            // On non-projects `issues` is null, so this branch draws nothing.
            SubjectPane.ISSUES -> issues?.let { linked ->
                SubjectIssuesPane(
                    store, linked, subject,
                    onOpen = { issue -> onOpenIssue(issue, subject.id) },
                )
            }
            // Reading a document sets `documentPair`, which on the next composition replaces the
            // whole screen with the document reader.
            SubjectPane.DOCUMENTS -> SubjectDocumentsPane(
                store, docs, subject,
                sheet = documentsSheet,
                onSheet = { documentSheet -> documentsSheet = documentSheet },
                onRead = { id, title -> documentPair = id to title },
            )
            SubjectPane.TALK -> talk(Modifier.fillMaxSize())
            SubjectPane.OVERVIEW -> if (compact) {
                overviewContent(Modifier.fillMaxSize())
            } else {
                // Wide screens show the talk pane beside the overview.
                Row(modifier = Modifier.fillMaxSize()) {
                    talk(Modifier.weight(1f).fillMaxHeight())
                    VerticalDivider(color = colors.border)
                    overviewContent(Modifier.weight(1f).fillMaxHeight())
                }
            }
            SubjectPane.FIELDS -> SubjectFieldsPane(
                store, subject,
                onSaved = { saved ->
                    // A renamed subject replaces the shown one under its new title.
                    if (saved.title != subject.title) {
                        // `copy` keeps the id and the rest of the ref, so only the title changes
                        // for the caller.
                        onReplaceSubject(subject.copy(title = saved.title))
                    }
                },
            )
            SubjectPane.EVENT -> SubjectEventPane(store, subject, onOpenSubject = onOpenSubject)
            SubjectPane.PARTNER -> PartnerPane(store, subject, onOpenSubject, onOpenContact, onReplaceSubject, onBack)
            else -> SubjectTasksPane(
                store, tasks, subject, onOpenTask = { task -> onOpenTask(task, subject) },
            )
        }
    }
    // The task editor shows while a draft is set. On submit the draft is cleared only after
    // `create` returns, so the editor stays up during the write.
    newTask?.let { draft ->
        TaskEditor(
            draft,
            store.team,
            store.teamError,
            WorkFormat.where(resources, store.kindNames, null, subject, null),
            store.selfEmail,
            { newTask = null },
            goals,
            { submitted ->
                scope.launch {
                    tasks.create(submitted)
                    newTask = null
                }
            },
        )
    }
    // Both the dismiss and the done callbacks just clear the draft, which removes the sheet.
    interactionDraft?.let { draft ->
        InteractionEditorSheet(store, history, draft, { interactionDraft = null }, { interactionDraft = null })
    }
    // Done clears the flag and then reloads the issues, so a new issue appears in the pane and in
    // its count. On non-projects the reload is skipped.
    if (newIssue) {
        NewIssueSheet(
            store, subject,
            { newIssue = false },
            {
                scope.launch {
                    newIssue = false
                    issues?.load()
                }
            },
        )
    }
}

/**
 * A subject's tasks: the proposals awaiting a decision above the open tasks. A row's circle
 * completes the task; its menu opens, files on GitHub, hands off to an agent or deletes it.
 */
@Composable
internal fun SubjectTasksPane(
    store: WorkStore,
    state: SubjectTasksState,
    subject: SubjectRef,
    onOpenTask: (CrmTaskWire) -> Unit,
) {
    val r = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    // Read on every recomposition and handed to each row, which compares it against the due date
    // to mark overdue tasks.
    val now = System.currentTimeMillis()
    // Holds the id and title of the task awaiting delete confirmation; non-null shows the dialog.
    var pendingDelete by remember { mutableStateOf<Pair<String, String>?>(null) }
    var handOff by remember { mutableStateOf<HandOffRequest?>(null) }
    // Without a team session the roster is absent and the agent list is empty.
    val agents = LocalTeamStore.current?.roster?.agents.orEmpty()
    // Used by the retry notice and by menu actions that need the task list reloaded after they
    // act.
    val reload: () -> Unit = { scope.launch { state.load() } }
    HapticPulseEffect(state.haptic)
    HapticWhenSet(Haptic.ERROR, state.errorMessage)
    // A hand-off failure is written into `errorMessage`, so it shows in the same notice as other
    // write failures.
    HandOffHost(store, handOff, agents, { handOff = null }) { _, failure -> state.errorMessage = failure }
    // The confirm callback clears `pendingDelete` before launching, so the dialog closes at once
    // while the delete runs.
    pendingDelete?.let { (id, title) ->
        TaskDeleteDialog(title, { pendingDelete = null }) {
            pendingDelete = null
            scope.launch {
                try {
                    deleteTask(store, id, state)
                } catch (e: Exception) {
                    // Cancellation is rethrown so that leaving the screen cancels the coroutine
                    // instead of showing as a task error.
                    if (e is CancellationException) throw e
                    state.errorMessage = e.workMessage()
                }
            }
        }
    }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // A write's failure first, otherwise the refresh's.
        (state.errorMessage ?: state.refreshError)?.let { message ->
            item { WorkSection { WorkErrorNotice(message, r.getString(R.string.work_retry), { state.errorMessage = null; reload() }) } }
        }
        val proposed = state.proposed
        // The proposed section appears only when at least one proposal awaits a decision.
        if (proposed.isNotEmpty()) item {
            WorkSection(header = { WorkHeaderTitle(r.getString(R.string.work_proposed)) }, footer = r.getString(R.string.work_proposed_footer)) {
                proposed.forEachIndexed { index, task ->
                    if (index > 0) WorkDivider()
                    // Accept passes `true` and decline passes `false` to the same `decide` call.
                    ProposedTaskRow(task, { scope.launch { state.decide(task, true) } }, { scope.launch { state.decide(task, false) } })
                }
            }
        }
        item {
            val open = state.open
            // With no open tasks the header is the plain tasks title. With four open tasks it is
            // the counted header with 4.
            WorkSection(header = { WorkHeaderTitle(if (open.isEmpty()) r.getString(R.string.work_tasks) else r.getString(R.string.work_n_open, open.size)) }) {
                open.forEachIndexed { index, task ->
                    if (index > 0) WorkDivider()
                    // Delete in the menu only records the task in `pendingDelete`, so every delete
                    // goes through the confirmation dialog.
                    WorkRowMenu(subjectTaskMenu(r, store, task, subject, reload, agents, { handOff = it }, state.haptic) { id, title -> pendingDelete = id to title }) { openMenu ->
                        SubjectTaskRow(task, now, { onOpenTask(task) }, { scope.launch { state.close(task) } }, openMenu)
                    }
                }
                // The empty check reads `visible` rather than `open`. Placeholders show while
                // loading, and the empty note shows after loading ends.
                if (state.visible.isEmpty()) {
                    if (state.isLoading) WorkPlaceholderRows() else WorkNote(r.getString(R.string.work_no_open_tasks_for, subject.title))
                }
            }
        }
        // Bottom spacer, so the last section can scroll clear of the screen edge.
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Draws one open task as a row. The leading circle completes the task, and the meta line reads due
 * day, status, then assignee or responsible side, then the issue number. Separators appear only
 * between present parts: a task with no parsable due date starts at its status.
 */
@Composable
internal fun SubjectTaskRow(
    task: CrmTaskWire,
    now: Long,
    onOpen: () -> Unit,
    onComplete: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    work.starlings.android.ui.WorkRow(
        title = task.title,
        onClick = onOpen,
        onLongClick = onLongClick,
        leading = {
            // The circle completes the task; its semantics replace the glyph's.
            Box(
                modifier =
                    Modifier
                        .size(24.dp)
                        .clickable(role = Role.Button, onClick = onComplete)
                        .clearAndSetSemantics {
                            // `clearAndSetSemantics` replaces the circle's own semantics, so a
                            // screen reader announces one button whose label includes the task
                            // title.
                            contentDescription = resources.getString(R.string.work_complete_task, task.title)
                            role = Role.Button
                        },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Circle,
                    contentDescription = null,
                    tint = colors.secondary,
                    modifier = Modifier.size(18.dp),
                )
            }
        },
        meta = {
            TaskDates.parse(task.dueDate)?.let {
                // The overdue check takes the raw due string along with `now`. An unparsable or
                // missing date skips both the day and its separator.
                WorkMeta(WorkFormat.day(it), overdue = TaskDates.isOverdue(task.dueDate, now))
                WorkMeta("·")
            }
            WorkMeta(WorkFormat.status(resources, TaskStatus.of(task.status)))
            WorkMeta("·")
            // The assignee's name, else the responsible side; then the issue number, if any.
            WorkMeta(
                task.assigneeName
                    ?: WorkFormat.side(resources, TaskSide.of(task.responsibleParty)),
            )
            task.githubIssueNumber?.let {
                // The issue number is shown as `#` plus the number, for example `#42`.
                WorkMeta("·")
                WorkMeta("#$it")
            }
        },
    )
}

/**
 * Draws a proposed task for a decision: a badge and the title, up to three lines of notes when
 * non-empty, the due day when it parses, and decline and accept buttons. Either button only calls
 * its callback; the row holds no state.
 */
@Composable
internal fun ProposedTaskRow(wire: CrmTaskWire, onAccept: () -> Unit, onDecline: () -> Unit) {
    val res = LocalContext.current.resources
    val colors = Starlings.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = res.getString(R.string.work_proposed_badge),
                modifier = Modifier
                    .background(colors.accent.copy(alpha = 0.18f), RoundedCornerShape(50))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = colors.primary,
                style = StarlingsType.caption2.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(wire.title, color = colors.primary, style = StarlingsType.body.copy(fontWeight = FontWeight.Medium))
        }
        wire.notes?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = colors.secondary, maxLines = 3, style = StarlingsType.caption)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TaskDates.parse(wire.dueDate)?.let {
                Text(res.getString(R.string.work_due_on, WorkFormat.day(it)), color = colors.secondary, style = StarlingsType.caption)
            }
            // The weighted spacer pushes both buttons to the trailing edge.
            Spacer(Modifier.weight(1f))
            BorderedButton(text = res.getString(R.string.work_decline), onClick = onDecline, compact = true)
            FilledButton(text = res.getString(R.string.work_accept), onClick = onAccept, compact = true)
        }
    }
}

/** The subject's team thread, drawn in [modifier]'s room. */
@Composable
private fun SubjectTalkPane(
    team: TeamStore,
    address: ThreadAddress,
    store: WorkStore,
    thread: ThreadStore,
    doors: ThreadRefDoors,
    focus: ThreadFocus?,
    onClearFocus: () -> Unit,
    modifier: Modifier,
) {
    Box(modifier) {
        // `{}` fills the draft-change slot that `subjectTalkBox` names, so drafts typed here are
        // not kept by this screen.
        SubjectTalk(address, store.owner, team, thread, {}, doors, focus, onClearFocus)
    }
}

/** The subject's Talk pane; shows nothing until there is a team store. */
@Composable
private fun subjectTalkBox(
    address: ThreadAddress,
    store: TeamStore?,
    workStore: WorkStore,
    threadStore: ThreadStore?,
    textState: androidx.compose.runtime.MutableState<String>,
    doors: work.starlings.android.workspace.team.ThreadRefDoors,
    focusState: androidx.compose.runtime.MutableState<ThreadFocus?>,
    modifier: Modifier,
) {
    // Without a team store nothing is composed, not even the `Box`.
    val teamStore = store ?: return
    Box(modifier) {
        SubjectTalk(
            address = address,
            plasma = workStore.owner,
            store = teamStore,
            threadStore = threadStore,
            onDraftChange = { setText(textState, it) },
            doors = doors,
            focus = currentThreadFocus(focusState),
            onClearFocus = { setThreadFocus(focusState, null) },
        )
    }
}

/** Hands an issue on together with the subject's id. */
private fun issueForSubject(
    onIssue: (CrmIssueWire, String) -> Unit,
    ref: SubjectRef,
    issue: CrmIssueWire,
) {
    // The subject's id goes along as the second argument.
    onIssue(issue, ref.id)
}

/** Hands an issue on together with the subject's id. */
private fun nestedIssueForSubject(
    onIssue: (CrmIssueWire, String) -> Unit,
    ref: SubjectRef,
    issue: CrmIssueWire,
) {
    onIssue(issue, ref.id)
}

/**
 * Clears the draft before creating, so the editor closes at once. `create` then runs in the
 * background on the given scope.
 */
private fun tasksSaved(
    scope: kotlinx.coroutines.CoroutineScope,
    draftState: androidx.compose.runtime.MutableState<TaskDraft?>,
    tasks: SubjectTasksState,
    saved: TaskDraft,
) {
    setTaskDraft(draftState, null)
    scope.launch { tasks.create(saved) }
}

private fun issuesDismissed(
    scope: kotlinx.coroutines.CoroutineScope,
    flagState: androidx.compose.runtime.MutableState<Boolean>,
    issues: SubjectIssuesState,
    store: WorkStore,
) {
    // Closes the issue sheet first, then reloads the issues on the given scope.
    setFlag(flagState, false)
    scope.launch { issues.load() }
}

/**
 * Builds a pane's switcher label. Tasks, history and issues carry their count when it is above
 * zero: for example two interactions give the counted history label, and zero gives the bare
 * label. The `when` has no `else`, so a new pane value must be added here.
 */
internal fun paneLabel(
    r: android.content.res.Resources,
    pane: SubjectPane,
    openTasks: Int,
    issues: Int,
    interactions: Int,
): String {
    fun counted(res: Int, n: Int) =
        if (n > 0) r.getString(R.string.work_counted, r.getString(res), n) else r.getString(res)
    return when (pane) {
        SubjectPane.OVERVIEW -> r.getString(R.string.work_overview)
        SubjectPane.FIELDS -> r.getString(R.string.work_fields)
        SubjectPane.TASKS -> counted(R.string.work_tasks, openTasks)
        SubjectPane.INTERACTIONS -> counted(R.string.work_history, interactions)
        SubjectPane.BOARD -> r.getString(R.string.work_board)
        SubjectPane.EVENT -> r.getString(R.string.work_kind_event)
        SubjectPane.PARTNER -> r.getString(R.string.work_partner)
        SubjectPane.TALK -> r.getString(R.string.work_talk)
        SubjectPane.ISSUES -> counted(R.string.work_issues, issues)
        SubjectPane.DOCUMENTS -> r.getString(R.string.work_documents)
    }
}

/**
 * Reads the pending id and title pair from its state.
 */
private fun pendingPair(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value

/**
 * Writes or clears the pending id and title pair.
 */
private fun setPendingPair(state: MutableState<Pair<String, String>?>, pair: Pair<String, String>?) {
    state.value = pair
}

/**
 * Reads the pending hand-off request from its state.
 */
private fun handOffRequest(state: MutableState<HandOffRequest?>): HandOffRequest? = state.value

@Composable
private fun ColumnScope.RetryNotice(
    message: String,
    resources: Resources,
    scope: CoroutineScope,
    subjectTasks: SubjectTasksState,
) {
    // The retry action is remembered per scope and task holder, so the notice keeps one lambda
    // across recompositions. Retry calls `refresh`, not `load`, and leaves any error message as it
    // is.
    WorkErrorNotice(
        message = message,
        actionLabel = resources.getString(R.string.work_retry),
        onAction = remember(scope, subjectTasks) {
            { scope.launch { subjectTasks.refresh() } }
        },
    )
}

private fun launchPrimaryTaskAction(
    scope: CoroutineScope,
    subjectTasks: SubjectTasksState,
    task: CrmTaskWire,
) {
    // Accepts the proposal in the background.
    scope.launch { subjectTasks.decide(task, true) }
}

private fun launchSecondaryTaskAction(
    scope: CoroutineScope,
    subjectTasks: SubjectTasksState,
    task: CrmTaskWire,
) {
    // Declines the proposal in the background.
    scope.launch { subjectTasks.decide(task, false) }
}

@Composable
private fun ColumnScope.TaskRows(
    tasks: List<CrmTaskWire>,
    subjectTasks: SubjectTasksState,
    resources: Resources,
    subject: SubjectRef,
    store: WorkStore,
    scope: CoroutineScope,
    handOffActions: List<WorkRowAction>,
    handOffRequestState: MutableState<HandOffRequest?>,
    pendingDoneState: MutableState<Pair<String, String>?>,
    accent: Long,
    onTaskTap: (CrmTaskWire) -> Unit,
) {
    // Same rows as `SubjectTasksPane`, with extra menu entries: the shared hand-off actions and a
    // favorite action when `favoriteRowAction` returns one. `listOfNotNull` drops a `null`
    // favorite.
    tasks.forEachIndexed { index, task ->
        if (index > 0) WorkDivider()
        val favoriteAction = favoriteRowAction(FavoriteTargets.task(task.id))
        // Reload here calls `refresh`. The hand-off and delete callbacks only write their states,
        // so the caller decides what opens.
        WorkRowMenu(
            subjectTaskMenu(
                r = resources,
                store = store,
                task = task,
                subject = subject,
                reload = remember(scope, subjectTasks) {
                    { scope.launch { subjectTasks.refresh() } }
                },
                handOff = remember {
                    { request -> setHandOffRequest(handOffRequestState, request) }
                },
                landed = subjectTasks.haptic,
                confirmDelete = remember {
                    { id, title -> setPendingPair(pendingDoneState, id to title) }
                },
            ) + handOffActions + listOfNotNull(favoriteAction),
        ) { onMenuDone ->
            SubjectTaskRow(
                task = task,
                now = accent,
                onOpen = remember(onTaskTap, task) { { onTaskTap(task) } },
                onComplete = remember(scope, subjectTasks, task) {
                    { scope.launch { subjectTasks.close(task) } }
                },
                onLongClick = onMenuDone,
            )
        }
    }
    // Placeholders while the first load runs, and the empty note once it has finished.
    if (subjectTasks.visible.isEmpty() && subjectTasks.isLoading) {
        WorkPlaceholderRows()
    }
    if (subjectTasks.visible.isEmpty() && !subjectTasks.isLoading) {
        WorkNote(resources.getString(R.string.work_no_open_tasks_for, subject.title))
    }
}

// State setters and recomposition restart helpers used by the subject screen and its task panes.

@Composable
private fun proposedTaskRowRestart(wire: CrmTaskWire, onAccept: () -> Unit, onDecline: () -> Unit) {
    // Forwards its three arguments unchanged.
    ProposedTaskRow(wire, onAccept, onDecline)
}

@Composable
private fun <T> segmentedRestart(segments: List<Pair<T, String>>, selected: T, enabled: Boolean, onSelect: (T) -> Unit) {
    // The `enabled` flag lands in `Segmented`'s `padded` parameter, so it only switches the outer
    // padding.
    Segmented(segments, selected, enabled, onSelect)
}

@Composable
private fun subjectScreenRestart(
    store: WorkStore,
    ref: SubjectRef,
    onAction: () -> Unit,
    onPairAction: (Any?, Any?) -> Unit,
    subject: WorkRoute.Subject,
    onSecondAction: () -> Unit,
    onValue: (Any?) -> Unit,
    onSecondValue: (Any?) -> Unit,
    onFourValues: (Any?, Any?, Any?, Any?) -> Unit,
    onThirdValue: (Any?) -> Unit,
    onSecondPair: (Any?, Any?) -> Unit
) {
    // Forwards each argument in order. Callbacks typed over `Any?` are accepted because function
    // parameter types are contravariant, and the trailing pair callback becomes `onOpenTask`.
    SubjectScreen(store, ref, onAction, onPairAction, subject, onSecondAction, onValue, onSecondValue, onFourValues, onThirdValue, onSecondPair)
}

@Composable
private fun subjectScreenRestartB(
    store: WorkStore,
    ref: SubjectRef,
    onAction: () -> Unit,
    onPairAction: (Any?, Any?) -> Unit,
    subject: WorkRoute.Subject,
    onSecondAction: () -> Unit,
    onValue: (Any?) -> Unit,
    onSecondValue: (Any?) -> Unit,
    onFourValues: (Any?, Any?, Any?, Any?) -> Unit,
    onThirdValue: (Any?) -> Unit,
    onSecondPair: (Any?, Any?) -> Unit
) {
    // Same forwarding as the first restart helper, in the same order.
    SubjectScreen(store, ref, onAction, onPairAction, subject, onSecondAction, onValue, onSecondValue, onFourValues, onThirdValue, onSecondPair)
}

@Composable
private fun subjectScreenRestartC(
    store: WorkStore,
    ref: SubjectRef,
    onAction: () -> Unit,
    onPairAction: (Any?, Any?) -> Unit,
    subject: WorkRoute.Subject,
    onSecondAction: () -> Unit,
    onValue: (Any?) -> Unit,
    onSecondValue: (Any?) -> Unit,
    onFourValues: (Any?, Any?, Any?, Any?) -> Unit,
    onThirdValue: (Any?) -> Unit,
    onSecondPair: (Any?, Any?) -> Unit
) {
    // Same forwarding again. Only the request argument differs from the defaults, since it is
    // typed non-null.
    SubjectScreen(store, ref, onAction, onPairAction, subject, onSecondAction, onValue, onSecondValue, onFourValues, onThirdValue, onSecondPair)
}

@Composable
private fun subjectTaskRowRestart(
    wire: CrmTaskWire,
    time: Long,
    onOpen: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit
) {
    // The fifth callback becomes the row's long-click, which the task pane uses to open the row
    // menu.
    SubjectTaskRow(wire, time, onOpen, onToggle, onDelete)
}

@Composable
private fun subjectTasksPaneRestart(
    store: WorkStore,
    state: SubjectTasksState,
    ref: SubjectRef,
    onTask: (CrmTaskWire) -> Unit
) {
    // Forwards to the tasks pane unchanged.
    SubjectTasksPane(store, state, ref, onTask)
}

private fun setHandOffRequest(state: MutableState<HandOffRequest?>, request: HandOffRequest?) {
    // Writes or clears the hand-off request; a non-null request is what `HandOffHost` acts on.
    state.value = request
}

private fun setSubjectTasksPair(state: MutableState<Pair<String, String>>, pair: Pair<String, String>) {
    state.value = pair
}

/**
 * Replaces the goals list shown in the task editor.
 */
private fun setGoals(state: MutableState<List<CrmGoal>>, goals: List<CrmGoal>) {
    state.value = goals
}

private fun setText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setThreadFocus(state: MutableState<ThreadFocus?>, focus: ThreadFocus?) {
    // Setting `null` clears the thread focus after the talk pane has used it.
    state.value = focus
}

private fun setInteraction(state: MutableState<CrmInteraction>, interaction: CrmInteraction) {
    state.value = interaction
}

private fun setInteractionDraft(state: MutableState<InteractionDraft?>, draft: InteractionDraft?) {
    // A non-null draft shows the interaction editor; `null` closes it.
    state.value = draft
}

private fun setStringPair(state: MutableState<Pair<String, String>>, pair: Pair<String, String>) {
    state.value = pair
}

private fun setDocumentsSheet(state: MutableState<DocumentsSheet?>, sheet: DocumentsSheet?) {
    // `LINK` and `NEW` pick which documents sheet opens; `null` closes it.
    state.value = sheet
}

private fun setTaskDraft(state: MutableState<TaskDraft?>, draft: TaskDraft?) {
    // A non-null draft opens the task editor.
    state.value = draft
}

private fun setSubjectPane(state: MutableState<SubjectPane>, pane: SubjectPane) {
    state.value = pane
}

private fun currentPane(state: MutableState<SubjectPane>) = state.value

private fun currentTaskDraft(state: MutableState<TaskDraft?>) = state.value

private fun currentFlag(state: MutableState<Boolean>) = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun currentDocumentsSheet(state: MutableState<DocumentsSheet?>) = state.value

private fun currentLinkPair(state: MutableState<Pair<String, String>?>) = state.value

private fun currentInteractionDraft(state: MutableState<InteractionDraft?>) = state.value

private fun currentInteraction(state: MutableState<CrmInteraction?>) = state.value

private fun currentThreadFocus(state: MutableState<ThreadFocus?>) = state.value

// Opens the talk thread with the given id on the screen's coroutine scope.
private fun openTalkThread(scope: CoroutineScope, open: suspend (String) -> Unit, workStore: WorkStore, ref: SubjectRef, threadStore: ThreadStore, id: String) {
    // `launch` returns at once; `open` runs later on the scope and stops if the scope is
    // cancelled.
    scope.launch { open(id) }
}

// Opens an issue; the subject's id is passed along only when the subject is a project.
private fun openIssue(open: (String, String, Long, String?) -> Unit, ref: SubjectRef, owner: String, repo: String, number: Long) {
    val id = ref.id
    // Example: a project ref with id `p1` opening number 12 passes `p1` as the last value; any
    // other kind passes `null`.
    open(owner, repo, number, if (ref.isProject) id else null)
}

private fun currentText(state: MutableState<String?>) = state.value

private fun currentGoals(state: MutableState<List<CrmGoal>?>) = state.value

// Top bar actions for the pane that is currently shown.
@Composable
private fun RowScope.topBarActions(pane: SubjectPane, tasks: SubjectTasksState, palette: StarlingsPalette, ref: SubjectRef, interactionDraft: MutableState<InteractionDraft?>, relation: Relation?, workStore: WorkStore, workBoardFilter: BoardFilter, issues: SubjectIssuesState?, teamStore: TeamStore?, threadsReachable: Boolean, taskDraft: MutableState<TaskDraft?>, showIssueCreator: MutableState<Boolean>, documentsSheet: MutableState<DocumentsSheet?>, flashAddress: ThreadAddress, store: ThreadStore) {
    // Draws the top-bar buttons for the pane being shown. Panes without actions, such as FIELDS,
    // draw nothing.
    when (pane) {
        // `threadsReachable` is true when Talk has its own segment. Only without one does the
        // overview carry the thread options.
        SubjectPane.OVERVIEW -> if (!threadsReachable) teamStore?.let { ThreadOptionsButton(flashAddress, store, it) }
        SubjectPane.TASKS -> {
            val due = tasks.due
            val side = tasks.side
            // The setters are remembered per task holder, so the filter button keeps stable
            // callbacks. A write to `due` or `side` changes what the holder shows.
            val setDue = remember(tasks) { { value: WorkDueFilter -> tasks.due = value } }
            val setSide = remember(tasks) { { value: WorkSideFilter -> tasks.side = value } }
            TaskFilterButton(due, side, setDue, setSide)
            // Remembered without keys; it stays correct because `SubjectScreen` remembers the
            // draft state once for the screen's lifetime.
            WorkIconButton(Icons.Filled.Add, stringResource(R.string.work_new_task), remember { { setTaskDraft(taskDraft, TaskDraft()) } }, palette.accent)
        }
        // Events get no log button, matching their skipped history load.
        SubjectPane.INTERACTIONS -> if (ref.kind != CrmSubjectKind.EVENT) WorkIconButton(Icons.Filled.Add, stringResource(R.string.work_log), remember(interactionDraft, ref, relation) { { setInteractionDraft(interactionDraft, InteractionDraft.new(ref, relation)) } }, palette.accent)
        SubjectPane.BOARD -> BoardFilterButton(workStore, workBoardFilter)
        // The new-issue button appears only when the project has linked issues.
        SubjectPane.ISSUES -> if (issues?.linked == true) WorkIconButton(Icons.Filled.Add, stringResource(R.string.work_new_issue), remember { { setFlag(showIssueCreator, true) } }, palette.accent)
        SubjectPane.TALK -> teamStore?.let { ThreadOptionsButton(flashAddress, store, it) }
        SubjectPane.DOCUMENTS -> {
            // Two entries: save a link, and create a new document; each opens its own sheet kind.
            WorkIconButton(Icons.Filled.Link, stringResource(R.string.docs_save_link), remember { { setDocumentsSheet(documentsSheet, DocumentsSheet.LINK) } })
            WorkIconButton(Icons.Filled.Add, stringResource(R.string.docs_new_document), remember { { setDocumentsSheet(documentsSheet, DocumentsSheet.NEW) } }, palette.accent)
        }
        else -> {}
    }
}

// Segmented picker: a row of tab-like options, the chosen one highlighted,
// where a tap reports the picked option.
@Composable
fun <T> Segmented(
    options: List<Pair<T, String>>,
    selected: T,
    padded: Boolean = true,
    onPick: (T) -> Unit,
) {
    val c = Starlings.colors
    // The outer shape; the inner highlight uses a radius 2 dp smaller to match the 2 dp inset.
    val shape = RoundedCornerShape(StarlingsRadius.field)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (padded) Modifier.padding(horizontal = 16.dp, vertical = 8.dp) else Modifier)
            .background(c.field, shape)
            .border(1.dp, c.border, shape)
            .padding(2.dp),
    ) {
        for ((value, label) in options) {
            // Equality picks the highlighted option; if no option equals `selected`, none is
            // highlighted.
            val isOn = value == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(if (isOn) c.elevated else c.field, RoundedCornerShape(StarlingsRadius.field - 2.dp))
                    .clickable(role = Role.Tab) { onPick(value) }
                    .clearAndSetSemantics {
                        contentDescription = label
                        role = Role.Tab
                        // `this.` reaches the semantics property, because plain `selected` would
                        // resolve to the function's parameter.
                        this.selected = isOn
                    }
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The chosen option's label is drawn semi-bold, while the others stay normal
                // weight.
                Text(
                    text = label,
                    color = c.primary,
                    style = StarlingsType.subheadline.copy(
                        fontWeight = if (isOn) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
            }
        }
    }
}
