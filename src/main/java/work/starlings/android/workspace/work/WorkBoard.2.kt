/*
 * Renders one subject's work board as a scrolling list of stage sections, and lets the user move,
 * hand off or delete the cards in it. ProjectBoardPane loads the board through loadBoard, buckets
 * tasks and issues with BoardItem.board, and filters each visible stage through shownCards. Row
 * actions and swipes go to moveCard. moveCard writes the stage change and then reloads the board
 * through loadBoard. The set of card ids with a move in flight is shared between the rows and
 * moveCard. That set shows a spinner on each busy row and blocks a second move of the same card
 * until the first one finishes.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.WorkBoard
import work.starlings.android.WorkItems
import work.starlings.android.WorkStage
import work.starlings.android.WorkStageWrite
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkMeta
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkRow
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSwipeRow
import work.starlings.android.workspace.team.LocalTeamStore
import work.starlings.android.workspace.team.displayName
import work.starlings.contracts.CardTrace
import work.starlings.contracts.CrmBoardResponse
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmSubjectDetailResponse
import work.starlings.contracts.CrmTaskWire

/**
 * Builds the hand-off target for a card. A task carries its id, title and the whole subject. An
 * issue carries its id, number and title, plus only the subject's id.
 */
fun BoardMoves.handOffTarget(card: BoardItem, subject: SubjectRef): HandOffTarget = when (card) {
    is BoardItem.Task -> HandOffTarget.task(card.task.id, card.task.title, subject)
    is BoardItem.Issue -> HandOffTarget.issue(card.issue.id, card.issue.number, card.issue.title, subject.id)
}

/**
 * The default filter is remembered per subject.id, so switching subject starts from a fresh filter
 * unless the caller passes one in.
 */
@Composable
fun ProjectBoardPane(store: WorkStore, subject: SubjectRef, onOpenTask: (CrmTaskWire) -> Unit, filter: BoardFilter = remember(subject.id) { BoardFilter() }, onOpenTrace: ((CardTrace) -> Unit)? = null, onOpenIssue: (CrmIssueWire) -> Unit) {
    val scope = rememberCoroutineScope(); val resources = LocalContext.current.resources; val colors = Starlings.colors; val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed to subject.id, so a new subject starts with no board and no error, and the loading
    // spinner shows until the first load ends.
    var board by remember(subject.id) { mutableStateOf<CrmBoardResponse?>(null) }; var error by remember(subject.id) { mutableStateOf<String?>(null) }
    // showFinished survives configuration changes for each subject. moving is not keyed, so ids
    // with a move in flight carry over a subject switch.
    var showFinished by rememberSaveable(subject.id) { mutableStateOf(false) }; var moving by remember { mutableStateOf(setOf<String>()) }
    // deleteTarget holds a task's id and title while the delete dialog is open. pickerNote shows
    // the result of the last hand-off.
    var deleteTarget by remember { mutableStateOf<Pair<String, String>?>(null) }; var handOff by remember { mutableStateOf<HandOffRequest?>(null) }; var pickerNote by remember(subject.id) { mutableStateOf<String?>(null) }
    val teamStore = LocalTeamStore.current; val roster = teamStore?.roster?.agents.orEmpty()
    // On a successful hand-off the error is cleared and a note names the agent. On a failure the
    // error is shown and any earlier note is removed.
    HandOffHost(store, handOff, roster, { handOff = null }) { agent, failure -> error = failure; pickerNote = if (failure == null) resources.getString(R.string.work_handed_off_to, agent.displayName) else null }
    // Any failure while fetching the subject detail leaves agentEmail null instead of surfacing an
    // error.
    LaunchedEffect(subject.id) { filter.agentEmail = runCatching { store.client.call<CrmSubjectDetailResponse>(WorkRoutes.subjectDetail(subject.kind, subject.id)).subject.agentEmail }.getOrNull() }
    // repeatOnLifecycle runs loadBoard each time the screen reaches STARTED again and cancels it
    // when the screen drops below that state. Returning to the screen therefore refetches the
    // board.
    LaunchedEffect(subject.id) { lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { loadBoard(store, subject, { board = it }, { error = it }) } }
    // The dialog closes before the delete starts. The board reloads only when the delete succeeds,
    // and a failure only sets the error.
    deleteTarget?.let { (id, title) -> TaskDeleteDialog(title, { deleteTarget = null }) { deleteTarget = null; scope.launch { runCatching { store.deleteTask(id) }.onSuccess { loadBoard(store, subject, { board = it }, { error = it }) }.onFailure { error = workMessage(it) } } } }
    // Trace keys join the trace's refKind value and refId with a colon. They must match the
    // "task:" and "issue:" keys built for each card below. now is read once per composition, so
    // bucketing and filtering use the same instant.
    val response = board; val traceIndex = response?.traces.orEmpty().associateBy { "${it.refKind.value}:${it.refId}" }; val now = System.currentTimeMillis(); val projectBoard = response?.let { BoardItem.board(it.tasks, it.issues, it.finishedSince, now, ZoneId.systemDefault()) }
    // Finished stages are dropped unless showFinished is on. Stages the user hid are removed
    // separately when the sections are drawn.
    val visibleStages = WorkStage.entries.filter { showFinished || !it.isFinished }; val hiddenStages = store.boardHiddenStages
    LazyColumn(modifier = Modifier.fillMaxSize().background(colors.canvas), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // Retry runs the same load as the lifecycle effect. On success the load clears this
        // notice.
        error?.let { item { WorkSection { WorkErrorNotice(it, resources.getString(R.string.work_retry), { scope.launch { loadBoard(store, subject, { board = it }, { error = it }) } }) } } }
        filter.error?.let { item { WorkSection { WorkErrorNotice(it) } } }
        pickerNote?.let { item { WorkSection { WorkNote(it) } } }
        // Until a board exists nothing below is added. The spinner is skipped when an error
        // exists, so a failed first load shows only its notice.
        if (projectBoard == null) { if (error == null) item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }; return@LazyColumn }
        // The lambda gives each stage's count after filtering, so the hidden count reflects only
        // cards that would pass the current filter.
        val hiddenCount = BoardColumns.hiddenCount(visibleStages, hiddenStages) { shownCards(projectBoard, filter, now, it).size }
        if (hiddenCount > 0) item { WorkSection { WorkNote(resources.getQuantityString(R.plurals.work_cards_in_hidden_columns, hiddenCount, hiddenCount)) } }
        // stage.wire keys each section, so sections keep their identity when other stages are
        // shown or hidden.
        visibleStages.filterNot(hiddenStages::contains).forEach { stage ->
            val cards = shownCards(projectBoard, filter, now, stage); item(key = stage.wire) { WorkSection(headerContent = { WorkHeaderTitle(WorkFormat.stage(resources, stage)); Spacer(Modifier.weight(1f)); if (cards.isNotEmpty()) WorkHeaderTitle(cards.size.toString()) }) {
                if (cards.isEmpty()) WorkNote(stringResource(R.string.work_nothing_here))
                cards.forEachIndexed { index, card ->
                    if (index > 0) WorkDivider()
                    // Opens HandOffHost for this card, which then drives the hand-off dialog.
                    val movePicker: () -> Unit = { handOff = HandOffRequest(BoardMoves.handOffTarget(card, subject), null) }
                    // The menu starts with a header, then lists one move per target stage.
                    // Hand-off appears only when a roster exists and the stage is not finished,
                    // and delete appears only for tasks.
                    val handOffActions = listOf(
                        WorkRowAction(resources.getString(R.string.work_move_to_stage), header = true),
                    ) + BoardMoves.targets(stage).map { target ->
                        WorkRowAction(WorkFormat.stageTitle(resources, target)) { moveCard(scope, { moving }, { moving = it }, store, subject, { error = it }, { board = it }, card, target) }
                    } + (if (roster.isNotEmpty() && !stage.isFinished) {
                        listOf(WorkRowAction(resources.getString(R.string.work_hand_off_menu), context = true, onClick = movePicker))
                    } else emptyList()) + (card as? BoardItem.Task)?.let { task ->
                        listOf(WorkRowAction(resources.getString(R.string.work_delete), destructive = true, context = true) { deleteTarget = task.task.id to task.task.title })
                    }.orEmpty()
                    val trace = traceIndex[when (card) { is BoardItem.Task -> "task:${card.task.id}"; is BoardItem.Issue -> "issue:${card.issue.id}" }]
                    // The trace caption appears only when this card has a trace and the caller
                    // supplied onOpenTrace. Tapping the caption opens the trace.
                    val row: @Composable () -> Unit = { WorkRowMenu(handOffActions.toList()) { onLongPress -> Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { BoardCardRow(card, busy = card.workId in moving, onLongClick = onLongPress, onOpen = { if (card is BoardItem.Task) onOpenTask(card.task) else onOpenIssue((card as BoardItem.Issue).issue) }); if (trace != null && onOpenTrace != null) Text(trace.text, Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = { onOpenTrace(trace) }).padding(start = 42.dp, end = 16.dp, bottom = 8.dp), color = colors.secondary, style = StarlingsType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis) } } }
                    // Cards outside DONE can be swiped straight to DONE. Cards already in DONE
                    // render the plain row with no swipe.
                    if (stage != WorkStage.DONE) WorkSwipeRow(resources.getString(R.string.work_done), Icons.Filled.CheckCircle, { moveCard(scope, { moving }, { moving = it }, store, subject, { error = it }, { board = it }, card, WorkStage.DONE) }, content = row) else row()
                } } }
        }
        // Toggling showFinished changes visibleStages on the next composition.
        item { WorkSection { WorkActionRow(stringResource(if (showFinished) R.string.work_hide_finished else R.string.work_show_finished), { showFinished = !showFinished }) } }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Sets the board before clearing the error, so a failed load keeps the last board on screen.
 * Cancellation is rethrown so a lifecycle stop or scope cancel does not show up as an error
 * message.
 */
private suspend fun loadBoard(store: WorkStore, ref: SubjectRef, setBoard: (CrmBoardResponse) -> Unit, setError: (String?) -> Unit) { try { setBoard(store.client.call(WorkRoutes.board(ref.id))); setError(null) } catch (error: Exception) { if (error is CancellationException) throw error; setError(workMessage(error)) } }

/**
 * moving is read through getMoving rather than passed as a value. Each check and update then sees
 * the current set, including changes made by other moves after this call.
 */
private fun moveCard(scope: kotlinx.coroutines.CoroutineScope, getMoving: () -> Set<String>, setMoving: (Set<String>) -> Unit, store: WorkStore, ref: SubjectRef, setError: (String?) -> Unit, setBoard: (CrmBoardResponse) -> Unit, card: BoardItem, stage: WorkStage) {
    // A second tap on a card whose move is still running does nothing.
    if (card.workId in getMoving()) return
    // The id is added before the coroutine launches, so the row shows busy at once. It is removed
    // in the finally block whether the write succeeds, fails or returns early.
    setMoving(getMoving() + card.workId); scope.launch {
        try {
            // WorkItems.write decides from the target stage and the card whether the change is a
            // task update or an issue update.
            when (val write = WorkItems.write(stage, card)) {
                is WorkStageWrite.Task -> store.update(card.workId, BoardMoves.taskUpdate(write))
                is WorkStageWrite.Issue -> {
                    // Only issue cards carry an issue to update; otherwise nothing is reloaded.
                    val issue = (card as? BoardItem.Issue)?.issue ?: return@launch
                    // After an issue update, refreshMine runs before the board reload.
                    store.client.call(WorkExtraRoutes.updateIssue(BoardMoves.issueUpdate(issue, ref.id, write))); store.refreshMine()
                }
            }
            // The error is cleared only after the write succeeds. Any failure in the write or the
            // reload goes to the catch block, which shows its message.
            setError(null); loadBoard(store, ref, setBoard, setError)
        } catch (error: Exception) { if (error is CancellationException) throw error; setError(workMessage(error)) } finally { setMoving(getMoving() - card.workId) }
    }
}
/**
 * A null board or an empty stage gives an empty list. Filtering uses the device's time zone, the
 * same one used to build the board.
 */
private fun shownCards(board: WorkBoard<BoardItem>?, filter: BoardFilter, now: Long, stage: WorkStage) = board?.items(stage).orEmpty().filter { filter.passes(it, now, ZoneId.systemDefault()) }
@Composable
private fun BoardCardRow(card: BoardItem, busy: Boolean, onLongClick: () -> Unit, onOpen: () -> Unit) {
    // Issues get a filled icon and tasks an outlined one. A small spinner follows the detail text
    // while the card is busy.
    val resources = LocalContext.current.resources; val colors = Starlings.colors
    WorkRow(title = if (card is BoardItem.Task) card.task.title else (card as BoardItem.Issue).issue.title, onClick = onOpen, onLongClick = onLongClick, leading = { Icon(if (card is BoardItem.Issue) Icons.Filled.RadioButtonChecked else Icons.Outlined.Circle, null, Modifier.size(18.dp), tint = colors.secondary) }, trailing = { WorkMeta(boardDetail(resources, card)); if (busy) { Spacer(Modifier.weight(1f)); Box(Modifier.size(14.dp), contentAlignment = Alignment.TopStart) { CircularProgressIndicator(color = colors.secondary, strokeWidth = 2.dp) } } })
}
/**
 * Builds the detail text joined by " · ", and drops null parts. A task with GitHub issue number
 * 12, an assignee and no due date gives the numbered label followed by the assignee's name. A task
 * without a number uses the generic task label instead. An issue gives "repo #number", followed by
 * its assignee's login when one is set.
 */
private fun boardDetail(r: Resources, card: BoardItem): String = when (card) {
    is BoardItem.Task -> listOfNotNull(card.task.githubIssueNumber?.let { r.getString(R.string.work_board_task_number, it.toInt()) } ?: r.getString(R.string.work_task), card.task.assigneeName, card.workDueDate?.let { r.getString(R.string.work_due_on, WorkFormat.day(it)) }).joinToString(" · ")
    is BoardItem.Issue -> listOfNotNull("${card.issue.repo} #${card.issue.number}", card.issue.assigneeLogin).joinToString(" · ")
}
