/*
 * Renders a single CRM task and lets the user edit, complete, move or delete it, or file it on
 * GitHub. It also holds a wrapper that finds a task id in the user's own list. TaskScreen keeps
 * the task in local state seeded from its source, fetches the full record through load() whenever
 * the source changes, and sends field updates through write(), which swaps in the record the store
 * returns. A shared busy flag disables the action rows while a write, filing or delete runs, and
 * one error string holds the latest failure for the retry notice. The editor, move sheet and
 * delete dialog open from flags set by the action rows and are drawn after the main column.
 */
package work.starlings.android.workspace.work

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkLabeledRow
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkTopBar
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmTaskUpdate

/**
 * One task: title and notes, a details block (where, status, responsibility,
 * goal, due, priority, tags, updated) and its card activity.
 *
 * Opens either from a list summary or from a full record. A summary shows at
 * once and the full record is fetched on appearance; when that read fails, a
 * task with a subject key is looked up in its subject's list instead.
 */
@Composable
internal fun TaskScreen(
    store: WorkStore,
    source: TaskSource,
    onBack: () -> Unit,
    onOpenSubject: (SubjectRef) -> Unit,
    onDeleted: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()

    // The full record appears in place once the handoff lands;
    // the summary shows at once meanwhile.
    val subject = when (source) {
        is TaskSource.Summary -> TaskKeys.of(source.summary).subject(source.summary.subjectTitle)
        is TaskSource.Full -> source.subject
    }

    // Only a summary whose keys yield no subject keeps its plain subject title as a text fallback.
    // A full record or a resolved subject leaves this null, and that choice also decides which
    // placeholder the notes area shows before loading.
    val fallbackWhere = (source as? TaskSource.Summary)?.let {
        if (subject == null) it.summary.subjectTitle else null
    }

    // Keyed on source, so opening a different task resets the record to the new source's summary
    // or full record. A summary becomes a partial task whose record-only fields wait for load().
    var task by remember(source) {
        mutableStateOf(
            when (source) {
                is TaskSource.Summary -> source.summary.partialTask()
                is TaskSource.Full -> source.task
            },
        )
    }
    // A full record counts as loaded from the start, so edit and filing are enabled at once, and
    // load() will not try the subject-list fallback if its refresh fails.
    var loaded by remember(source) { mutableStateOf(source is TaskSource.Full) }
    // Not keyed on source, unlike task and loaded; a successful read, fallback or write clears it.
    var error by remember { mutableStateOf<String?>(null) }

    HapticWhenSet(Haptic.ERROR, error)

    val view = LocalView.current
    // Shared by write(), the filing action and the delete; rows disabled while it is true keep a
    // second request from starting against the same task.
    var busy by remember { mutableStateOf(false) }
    // Non-null while the editor is open and holds its form values; after a failed save these are
    // put back so the user's edits reopen.
    var draft by remember { mutableStateOf<TaskDraft?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var move by remember { mutableStateOf(false) }
    // Stays empty until a project's goal list comes back non-empty; both the goal row and the
    // editor read it.
    var goals by remember { mutableStateOf(emptyList<CrmGoal>()) }

    // The route keys this page reads and writes with.
    val keys = TaskKeys.of(task)
    // Recomputed on every composition from the current task, so the where text follows a record
    // swapped in by load() or write().
    val resolvedSubject = WorkFormat.where(resources, store.kindNames, keys, subject, fallbackWhere)
    val status = TaskStatus.of(task.status)

    // Reads the full record by the current task id and, on success, replaces the partial task and
    // clears the error. Coroutine cancellation is rethrown, so leaving the screen stops the read
    // instead of showing an error. When a read fails after a record has already loaded, the shown
    // record stays and the error is left as it was.
    suspend fun load() {
        try {
            task = store.readTask(task.id)
            loaded = true
            error = null
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Only fall back to the subject's list while nothing has loaded yet.
            if (!loaded) {
                // The fallback needs a subject key to find the list. Any failure of the list read
                // itself is swallowed, so the error shown is always the original read's.
                val fallback = if (keys.hasSubjectKey) {
                    runCatching { store.readFromSubjectList(task) }.getOrNull()
                } else {
                    null
                }
                if (fallback != null) {
                    task = fallback
                    loaded = true
                    error = null
                } else {
                    error = workMessage(e)
                }
            }
        }

        // Runs after the read whether or not it succeeded, so team members and goals can still
        // arrive for a partial task.
        store.loadTeam()
        // Without a project id there is no goal list to fetch, and goals keep their current value.
        val projectId = task.projectId ?: return
        val goalList = store.goals(projectId)
        // An empty result does not overwrite a list fetched earlier.
        if (goalList.isNotEmpty()) goals = goalList
    }

    // Sends one update and swaps in the record the store returns. The busy check drops a call made
    // while another write is running, and after is not called for it. after runs once the finally
    // block has reset busy, with true only when the update succeeded; on cancellation it is not
    // called at all.
    fun write(
        update: CrmTaskUpdate,
        after: (Boolean) -> Unit = {},
    ) {
        if (busy) return
        busy = true
        scope.launch {
            var success = false
            try {
                task = store.update(task.id, update)
                loaded = true
                error = null
                success = true
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // The failure shows on this screen's own error state.
                error = workMessage(e)
            } finally {
                busy = false
            }
            after(success)
        }
    }

    // Fetches the full record whenever the source changes.
    LaunchedEffect(source) {
        load()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WorkTopBar(
            title = stringResource(R.string.work_task),
            backLabel = stringResource(R.string.work_back),
            onBack = onBack,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            WorkSection {
                // Lets the user select and copy the title and notes text.
                SelectionContainer {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            task.title,
                            style = StarlingsType.headline,
                            color = colors.primary,
                        )
                        // Notes show only for a loaded record, and null or empty notes both give
                        // the no-notes text. Before that, the placeholder is picked in this order:
                        // a plain subject title, no subject at all, or a known subject whose
                        // details have not arrived.
                        if (loaded) {
                            Text(
                                text = task.notes
                                    ?.takeIf { it.isNotEmpty() }
                                    ?: resources.getString(R.string.work_no_notes),
                                style = StarlingsType.body,
                                color = colors.primary,
                            )
                        } else if (fallbackWhere != null) {
                            Text(
                                resources.getString(R.string.work_open_from, fallbackWhere),
                                style = StarlingsType.body,
                                color = colors.secondary,
                            )
                        } else if (subject == null) {
                            Text(
                                resources.getString(R.string.work_task_no_subject),
                                style = StarlingsType.body,
                                color = colors.secondary,
                            )
                        } else {
                            Text(
                                resources.getString(R.string.work_details_not_loaded),
                                style = StarlingsType.body,
                                color = colors.secondary,
                            )
                        }
                    }
                }
            }

            // Copied to a local so the smart cast to non-null holds for the notice below; a
            // delegated var cannot be smart cast.
            val currentError = error
            if (currentError != null) {
                WorkSection {
                    WorkErrorNotice(
                        message = currentError,
                        retryLabel = resources.getString(R.string.work_retry),
                        onRetry = {
                            scope.launch {
                                // Retry repeats the whole load, including the subject-list
                                // fallback when nothing has loaded yet.
                                load()
                            }
                        },
                    )
                }
            }

            WorkSection(
                header = {
                    WorkHeaderTitle(resources.getString(R.string.work_details))
                },
            ) {
                // Clickable only when a subject reference exists; a fallback title alone gives a
                // plain row.
                WorkLabeledRow(
                    label = resources.getString(R.string.work_where),
                    value = resolvedSubject,
                    onClick = subject?.let { ref -> { onOpenSubject(ref) } },
                )
                WorkDivider()
                WorkLabeledRow(
                    label = resources.getString(R.string.work_status),
                    value = WorkFormat.status(resources, status),
                )
                // The remaining record fields wait for the full record.
                if (loaded) {
                    WorkDivider()
                    WorkLabeledRow(
                        label = resources.getString(R.string.work_responsible),
                        value = WorkFormat.side(resources, TaskSide.of(task.responsibleParty)),
                    )
                    task.assigneeName?.let { name ->
                        WorkDivider()
                        WorkLabeledRow(
                            label = resources.getString(R.string.work_assigned_to),
                            value = name,
                        )
                    }
                    task.assigneeEmail?.let { email ->
                        WorkDivider()
                        WorkLabeledRow(
                            label = resources.getString(R.string.work_email),
                            value = email,
                        )
                    }
                    // The goal row shows only when the task's goal id matches a goal in the
                    // fetched list. An unknown id or an empty list shows nothing.
                    task.goalId?.let { id ->
                        goals.firstOrNull { it.id == id }?.let { goal ->
                            WorkDivider()
                            WorkLabeledRow(
                                label = resources.getString(R.string.work_goal),
                                value = goal.title,
                            )
                        }
                    }
                }
                // Due date, priority, tags and updated time show whenever the current task carries
                // them, so a summary's values appear before the full record loads. A date
                // TaskDates cannot parse hides its row.
                TaskDates.parse(task.dueDate)?.let { due ->
                    WorkDivider()
                    WorkLabeledRow(
                        label = resources.getString(R.string.work_due),
                        value = WorkFormat.day(due),
                    )
                }
                task.priority?.let { value ->
                    WorkDivider()
                    WorkLabeledRow(
                        label = resources.getString(R.string.work_priority),
                        value = value,
                    )
                }
                // An empty tag list is treated like no tags; otherwise tags are joined with
                // commas, so ["a", "b"] becomes "a, b".
                task.tags?.takeIf { it.isNotEmpty() }?.let { value ->
                    WorkDivider()
                    WorkLabeledRow(
                        label = resources.getString(R.string.work_tags),
                        value = value.joinToString(", "),
                    )
                }
                TaskDates.parse(task.updatedAt)?.let { date ->
                    WorkDivider()
                    WorkLabeledRow(
                        label = resources.getString(R.string.work_updated),
                        value = WorkFormat.dateTime(date),
                    )
                }

                val owner = task.githubOwner
                val repo = task.githubRepo
                val number = task.githubIssueNumber
                // The issue row needs all three fields. The label shows the number as an Int, and
                // a click hands the system an ACTION_VIEW intent for the issue's GitHub page,
                // built from owner, repo and number.
                if (owner != null && repo != null && number != null) {
                    WorkDivider()
                    WorkActionRow(
                        label = resources.getString(R.string.work_github_issue, number.toInt()),
                        onClick = {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://github.com/$owner/$repo/issues/$number"),
                                ),
                            )
                        },
                        external = true,
                    )
                }
            }

            WorkSection {
                // Editing needs the full record, because the draft is built from whatever the task
                // holds when the row is tapped.
                WorkActionRow(
                    label = resources.getString(R.string.work_edit_task),
                    enabled = loaded && !busy,
                    onClick = { draft = TaskDraft.of(task) },
                )

                // Offered only for a task under a project that has no linked issue yet. After
                // filing, load() rereads the record, so the new issue number brings up the issue
                // row and hides this one. It sets busy itself rather than going through write(),
                // relying on the row being disabled while busy.
                if (subject != null && subject.isProject && task.githubIssueNumber == null) {
                    WorkDivider()
                    WorkActionRow(
                        label = resources.getString(R.string.work_file_on_github),
                        enabled = !busy && loaded,
                        onClick = {
                            busy = true
                            scope.launch {
                                try {
                                    store.fileOnGitHub(task.id, subject.id, task.title, task.notes)
                                    load()
                                } catch (e: Exception) {
                                    if (e is CancellationException) throw e
                                    error = workMessage(e)
                                } finally {
                                    busy = false
                                }
                            }
                        },
                    )
                }

                // Hidden once the task is completed; the success haptic plays only when the update
                // went through.
                if (status != TaskStatus.COMPLETED) {
                    WorkDivider()
                    WorkActionRow(
                        label = resources.getString(R.string.work_done),
                        enabled = !busy,
                        onClick = {
                            write(TaskWrites.completion(true)) { done ->
                                if (done) Haptic.SUCCESS.play(view)
                            }
                        },
                    )
                }
                WorkDivider()
                // Only opens the move sheet; the move itself runs through write() in the sheet's
                // pick handler below.
                WorkActionRow(
                    label = resources.getString(R.string.work_move_to),
                    enabled = !busy,
                    onClick = { move = true },
                )
                WorkDivider()
                // Only asks for confirmation here; the delete runs from the dialog below.
                WorkActionRow(
                    label = resources.getString(R.string.work_delete),
                    enabled = !busy,
                    destructive = true,
                    onClick = { confirmDelete = true },
                )
            }

            // Activity is keyed by the kind string "task" and the current task id.
            CardActivitySection(store, "task", task.id)
        }
    }

    // Saving closes the editor first and then writes; a failed write reopens it with the saved
    // values. withGoal is true only when a non-empty goal list was fetched.
    draft?.let { current ->
        TaskEditor(
            initial = current,
            team = store.team,
            teamError = store.teamError,
            subjectLabel = resolvedSubject,
            selfEmail = store.selfEmail,
            onDismiss = { draft = null },
            goals = goals,
            onSave = { saved ->
                draft = null
                write(
                    saved.update(withGoal = goals.isNotEmpty()),
                ) { done -> if (!done) draft = saved }
            },
        )
    }

    // The sheet closes before the write starts. On success the screen goes back; on failure it
    // stays and shows the error.
    if (move) {
        MoveTaskSheet(
            store = store,
            onDismiss = { move = false },
            onPick = { destination ->
                move = false
                write(TaskWrites.move(keys, destination)) { done -> if (done) onBack() }
            },
        )
    }

    // On success the haptic plays, onDeleted receives the id and the screen goes back, in that
    // order. On failure the screen stays and shows the error.
    if (confirmDelete) {
        TaskDeleteDialog(
            title = task.title,
            onDismiss = { confirmDelete = false },
            onDelete = {
                confirmDelete = false
                busy = true
                scope.launch {
                    try {
                        store.deleteTask(task.id)
                        Haptic.SUCCESS.play(view)
                        onDeleted(task.id)
                        onBack()
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        error = workMessage(e)
                    } finally {
                        busy = false
                    }
                }
            },
        )
    }
}

/**
 * Opens a task from the "my work" list by id: the task screen while the loaded
 * list still holds it, else a loading state or a "no longer assigned" notice.
 */
@Composable
internal fun MineTaskDestination(
    store: WorkStore,
    id: String,
    onBack: () -> Unit,
    onOpenSubject: (SubjectRef) -> Unit,
) {
    val colors = Starlings.colors
    // Looked up on every composition, so once the list no longer holds the id the screen switches
    // from the task to the notice below.
    val summary = store.findTask(id)
    if (summary != null) {
        // Remembered by id alone, so later summaries for the same id do not replace the source and
        // reset the task screen's keyed state.
        val task = remember(id) { TaskSource.Summary(summary) }
        // onDeleted keeps its default no-op here.
        TaskScreen(
            store = store,
            source = task,
            onBack = onBack,
            onOpenSubject = onOpenSubject,
        )
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WorkTopBar(
            title = stringResource(R.string.work_task),
            backLabel = stringResource(R.string.work_back),
            onBack = onBack,
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // While the store is still loading, a missing id may yet appear, so a loading text
            // shows instead of the notice.
            if (store.isLoading) {
                Text(
                    text = stringResource(R.string.work_loading),
                    style = StarlingsType.body,
                    color = colors.secondary,
                )
            } else {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        tint = colors.secondary,
                    )
                    Text(
                        text = stringResource(R.string.work_not_on_list),
                        style = StarlingsType.title3.copy(fontWeight = FontWeight.Bold),
                        color = colors.primary,
                    )
                    Text(
                        text = stringResource(R.string.work_not_assigned_any_more),
                        style = StarlingsType.body,
                        color = colors.secondary,
                    )
                }
            }
        }
    }
}
