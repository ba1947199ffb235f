/*
 * Turns a subject's menu action ids into runnable rows and hosts the one-off sheets and dialogs
 * those rows lead to. `subjectRowMenu` asks `WorkRowActions.groups` which ids to show, using facts
 * from `SubjectMenuFacts`, and binds each id to a closure that calls into `SubjectMenuDoors` or
 * writes subject state through the store. `SubjectSheetsHost` watches the mutable fields of
 * `SubjectSheets` and shows the matching editor, rename dialog, win sheet or repo picker, clearing
 * the field on dismiss or completion. Results go out through `onCreated` for newly made subjects
 * and `onFailure`, where a null argument means no message to show.
 */
package work.starlings.android.workspace.work

import java.util.concurrent.CancellationException

import work.starlings.contracts.CrmSubjectWire
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.core.CoreAccess
import work.starlings.android.core.CoreLinks
import work.starlings.android.host.MeetingFiling
import work.starlings.android.host.rememberSubjectRoomStarter
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsToggle
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.CrmLeadWinResponse
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.KindNames
import work.starlings.contracts.SubjectStateUpdate

/** Renames the subject; reports null on success, the failure message otherwise. */
internal suspend fun renameSubject(
    store: WorkStore,
    subject: CrmSubjectWire,
    title: String,
    onFailure: (String?) -> Unit,
) {
    // The rename suspends inside the store; reaching the next line means it succeeded, so null is
    // reported to clear any earlier failure message.
    try {
        store.renameSubject(subject.kind, subject.id, title)
        onFailure(null)
    } catch (error: Exception) {
        // Cancellation is rethrown so that leaving the caller's scope stops the coroutine instead
        // of being shown to the user as a rename failure.
        if (error is CancellationException) throw error
        onFailure(workMessage(error))
    }
}

/**
 * Used after a repository is linked, so the lists pick up the subject's changed repo state.
 */
internal suspend fun reloadAll(store: WorkStore) {
    store.loadAll(false)
}

/**
 * Returns null when core is unavailable, which hides every core row in the menu; otherwise the
 * doors are rebuilt only when the origin or the core groups change.
 */
@Composable
fun rememberCoreDoors(): CoreDoors? {
    val context = LocalContext.current
    // Remembered without keys, so the access object is looked up once per composition position
    // while availability is still checked on every recomposition.
    val core = remember { CoreAccess.of(context) }
    if (!core.isAvailable()) return null
    val origin = core.origin
    val coreGroups = core.coreGroups
    // The url closure yields null when `CoreLinks.collection` has nothing for the subject's kind,
    // and the menu then drops its open-core row.
    return remember(origin, coreGroups) {
        CoreDoors(
            url = { subject ->
                CoreLinks.collection(subject.kind.value)?.let { core.dashboardUrl(it, subject.id) }
            },
            open = { url ->
                runCatching {
                    // `runCatching` swallows whatever `startActivity` throws, such as when no
                    // installed app handles the URL, so a tap that cannot open simply does
                    // nothing.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            },
        )
    }
}

/**
 * The per-subject row menu. Which actions appear, and in which groups, is decided by
 * `WorkRowActions`; this only knows how to run them.
 */
fun subjectRowMenu(
    r: Resources,
    store: WorkStore,
    subject: CrmSubjectWire,
    doors: SubjectMenuDoors,
): List<WorkRowAction> {
    // The state and its known flag are read once, when the menu is built, so the star and mute
    // labels show the state as it was then.
    val state = store.states.resolved(subject)
    val knows = store.states.known
    val core = doors.core
    // Null whenever there are no core doors or the subject has no core URL; it feeds both the
    // `hasCore` fact and the open-core row.
    val coreUrl = core?.url?.invoke(subject)

    // Each group is a list of action ids; ids that this `when` does not know, or whose doors are
    // missing, become null and drop out, and groups left empty are filtered away below.
    return WorkRowActions.groups(
        WorkRowActions.Kind.SUBJECT,
        SubjectMenuFacts.context(subject),
        SubjectMenuFacts.of(subject, coreUrl != null, store.pipelines),
    ).map { group ->
        group.mapNotNull { id ->
            when (id) {
                "open" -> WorkRowAction(
                    title = r.getString(R.string.work_open_menu),
                    run = {
                        doors.open(
                            subject,
                            if (subject.kind == CrmSubjectKind.ORGANIZATION) SubjectPane.OVERVIEW else SubjectPane.TALK,
                            null,
                        )
                    },
                )
                "open-talk" -> WorkRowAction(
                    title = r.getString(R.string.work_open_talk),
                    run = { doors.open(subject, SubjectPane.TALK, null) },
                )
                "open-issues" -> WorkRowAction(
                    title = r.getString(R.string.work_open_issues),
                    run = { doors.open(subject, SubjectPane.ISSUES, null) },
                )
                "open-tasks" -> WorkRowAction(
                    title = r.getString(R.string.work_open_tasks),
                    run = { doors.open(subject, SubjectPane.TASKS, null) },
                )
                "open-history" -> WorkRowAction(
                    title = r.getString(R.string.work_open_history),
                    run = { doors.open(subject, SubjectPane.INTERACTIONS, null) },
                )
                // Opens the pane with the new-item form already chosen.
                "new-task" -> WorkRowAction(
                    title = r.getString(R.string.work_new_task_menu),
                    run = { doors.open(subject, SubjectPane.TASKS, "task") },
                )
                "new-issue" -> WorkRowAction(
                    title = r.getString(R.string.work_new_issue_menu),
                    run = { doors.open(subject, SubjectPane.ISSUES, "issue") },
                )
                "edit-details" -> WorkRowAction(
                    title = r.getString(R.string.work_edit_details),
                    run = { doors.edit(subject) },
                )
                "rename" -> WorkRowAction(
                    title = r.getString(R.string.work_rename_menu),
                    run = { doors.rename(subject) },
                )
                // Only offered when there is a file surface to open.
                "keep-vault" -> {
                    // Surfaces that pass no keep doors lose this row even when the facts offer it.
                    val keep = doors.keep ?: return@mapNotNull null
                    WorkRowAction(
                        title = r.getString(R.string.keep_vault_menu),
                        run = { keep.openProject(subject.id, WorkFormat.displayTitle(subject)) },
                    )
                }
                "start-room" -> WorkRowAction(
                    title = r.getString(R.string.work_meet_about_this),
                    run = { doors.meet(subject) },
                )
                "win-lead" -> WorkRowAction(
                    title = r.getString(R.string.work_win_menu),
                    run = { doors.win(subject) },
                )
                "link-repository" -> WorkRowAction(
                    title = r.getString(R.string.work_link_github_repository),
                    run = { doors.linkRepository(subject) },
                )
                // Toggles are only offered once the subject's state is known.
                "star" -> {
                    // Until the store knows the states, the resolved state may not be real, so a
                    // toggle could write the wrong inverse.
                    if (!knows) return@mapNotNull null
                    val title = r.getString(
                        if (state.starred) R.string.work_unstar else R.string.work_star
                    )
                    // The write sends the opposite of the captured value: a starred subject shows
                    // the unstar label and writes `starred = false`.
                    WorkRowAction(title) { stateWrite(store, subject, SubjectStateUpdate(starred = !state.starred)) }
                }
                "mute" -> {
                    if (!knows) return@mapNotNull null
                    val title = r.getString(
                        if (state.muted) R.string.work_unmute else R.string.work_mute
                    )
                    WorkRowAction(title) { stateWrite(store, subject, SubjectStateUpdate(muted = !state.muted)) }
                }
                // Only offered when the subject has a Core URL.
                "open-core" -> {
                    // Both checks are needed: the URL comes from the core doors' url closure, and
                    // the open closure is read again from the same doors.
                    val url = coreUrl ?: return@mapNotNull null
                    val open = doors.core ?: return@mapNotNull null
                    WorkRowAction(r.getString(R.string.core_open_in_core)) { open.open(url) }
                }
                else -> null
            }
        }
    }.filter { it.isNotEmpty() }
        // The first action of each group is marked as the one that opens it.
        .flatMap { group ->
            group.mapIndexed { index, action ->
                if (index == 0) {
                    // Copies title, danger and run, adding only the baseline mark. Because empty
                    // ids were dropped first, the baseline is the first surviving action, so for
                    // groups [[keep-vault, rename], [star]] with no keep doors, rename and star
                    // are marked.
                    WorkRowAction(
                        title = action.title,
                        danger = action.danger,
                        isBaseline = true,
                        run = action.run,
                    )
                } else {
                    action
                }
            }
        }
}

/**
 * `store.act` runs the suspending write, so the menu tap returns without waiting for the server.
 */
private fun stateWrite(store: WorkStore, subject: CrmSubjectWire, changes: SubjectStateUpdate) {
    // Runs the write in the store's own scope.
    store.act { store.setSubjectState(subject, changes) }
}

/**
 * One host for every one-off sheet a subject can open, whichever entry asked for it.
 */
@Composable
fun SubjectSheetsHost(
    store: WorkStore,
    sheets: SubjectSheets,
    onCreated: (SubjectRef) -> Unit,
    onFailure: (String?) -> Unit,
) {
    val resources = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    // The starter is remembered here so the meeting effect below can call it from its coroutine.
    val startSubjectRoom = rememberSubjectRoomStarter()

    // Meet about this -> a room filed about this subject.
    sheets.meetingAbout?.let { subject ->
        LaunchedEffect(subject) {
            // Cleared first so that a recomposition after the field changes does not ask for a
            // second room for the same subject.
            sheets.meetingAbout = null
            startSubjectRoom(
                MeetingFiling.about(
                    kind = subject.kind,
                    id = subject.id,
                    title = subject.title,
                )
            )
        }
    }

    // An edit target with a null subject is a creation; only then is `onCreated` told about the
    // saved subject, using the target's kind with the saved id and title.
    sheets.editing?.let { edit ->
        SubjectEditorSheet(
            store = store,
            target = edit,
            onDismiss = { sheets.editing = null },
            onSaved = { saved ->
                sheets.editing = null
                onFailure(null)
                if (edit.subject == null) {
                    onCreated(SubjectRef(edit.kind, saved.id, saved.title))
                }
            },
        )
    }

    // A blank name is rejected here with a message and never reaches the store; any other text is
    // sent as typed, trimming left to the store.
    sheets.renaming?.let { subject ->
        RenameSubjectDialog(
            subject = subject,
            names = store.kindNames,
            onDismiss = { sheets.renaming = null },
            onRename = { submitted ->
                sheets.renaming = null
                if (submitted.isBlank()) {
                    onFailure(resources.getString(R.string.work_add_a_name_first))
                } else {
                    // The launch uses this host's scope, so leaving the host cancels a rename
                    // still in flight.
                    scope.launch { renameSubject(store, subject, submitted, onFailure) }
                }
            },
        )
    }

    // The won lead becomes a new project ref; the notice from `WinLead.notice` doubles as the
    // failure message, and only a null notice counts as a clean win worth the success haptic.
    sheets.winning?.let { lead ->
        WinLeadSheet(
            store = store,
            lead = lead,
            onDismiss = { sheets.winning = null },
            onWon = { won ->
                sheets.winning = null
                onCreated(
                    SubjectRef(CrmSubjectKind.PROJECT, won.project.id, won.project.title)
                )
                val notice = WinLead.notice(resources, store.kindNames, won)
                onFailure(notice)
                if (notice == null) store.haptic.fire(Haptic.SUCCESS)
            },
        )
    }

    // The picker is given the subject's id as a project id; after a link succeeds the host reloads
    // everything so the new link shows.
    sheets.linking?.let { subject ->
        RepoPickerSheet(
            store = store,
            projectId = subject.id,
            onDismiss = { sheets.linking = null },
            onLinked = {
                sheets.linking = null
                scope.launch { reloadAll(store) }
            },
        )
    }
}

/**
 * Renames a lead or project; the field starts with the current title.
 */
@Composable
private fun RenameSubjectDialog(
    subject: CrmSubjectWire,
    names: KindNames,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    // Keyed on the subject id, so opening the dialog for another subject resets the field to that
    // subject's title.
    var title by remember(subject.id) { mutableStateOf(subject.title) }
    // Any kind other than lead takes the project names.
    val singular = if (subject.kind == CrmSubjectKind.LEAD) names.lead else names.project
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                resources.getString(R.string.work_rename_kind, SubjectKindNames.mid(singular.singular)),
                color = colors.primary,
                style = StarlingsType.headline,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Newlines become spaces, so a pasted multi-line name stays on one line.
                StarlingsField(
                    value = title,
                    onValueChange = { title = it.replace('\n', ' ') },
                    label = resources.getString(R.string.work_field_name),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onRename(title) }) {
                Text(resources.getString(R.string.work_rename), color = colors.primary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(resources.getString(R.string.work_cancel), color = colors.primary)
            }
        },
        containerColor = colors.elevated,
    )
}

/**
 * Wins a lead into a new project. The name defaults to the lead's title and can be changed
 * first; the lead's open tasks can be moved along.
 */
@Composable
fun WinLeadSheet(
    store: WorkStore,
    lead: CrmSubjectWire,
    onDismiss: () -> Unit,
    onWon: (CrmLeadWinResponse) -> Unit,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    // The title, the task list, the selection and the loading flag are keyed on the lead id and
    // reset for a new lead; saving and failure are not keyed.
    var title by remember(lead.id) { mutableStateOf(lead.title) }
    var tasks by remember(lead.id) { mutableStateOf<List<CrmTaskWire>>(emptyList()) }
    var moving by remember(lead.id) { mutableStateOf<Set<String>>(emptySet()) }
    var loading by remember(lead.id) { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }

    // Loads the lead's tasks that can be moved.
    LaunchedEffect(lead.id) {
        try {
            // `WinLead.movable` narrows the lead's tasks to those that can move; a failed load
            // leaves the list empty, so the sheet still allows a win without tasks.
            val open = WinLead.movable(store.leadTasks(lead.id))
            tasks = open
            // Every movable task starts selected.
            moving = open.map { it.id }.toSet()
            failure = null
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            failure = error.workMessage()
        } finally {
            // Loading ends even on failure, so the confirm button can enable once a name is
            // present.
            loading = false
        }
    }

    val projectWord = store.kindNames.project.singular
    val doneTitle = resources.getString(R.string.work_win_lead, SubjectKindNames.mid(store.kindNames.lead.singular))
    val cancelTitle = resources.getString(R.string.work_close)
    val confirmTitle = resources.getString(if (saving) R.string.work_winning else R.string.work_win)
    // Drives the button state; `confirm` repeats the same test so a tap that lands while saving or
    // loading does nothing.
    val canPin = !saving && !loading && title.isNotBlank()
    val confirm = {
        if (!saving && !loading && title.isNotBlank()) {
            // Set before the launch so a second tap in the same frame sees saving and is ignored.
            saving = true
            scope.launch {
                try {
                    // `WinLead.taskIds` takes both the loaded tasks and the selection, so only ids
                    // picked from the loaded list are sent.
                    val won = store.winLead(
                        lead.id,
                        title,
                        WinLead.taskIds(tasks, moving),
                    )
                    // The caller's `onWon` runs inside this coroutine, before `finally` clears the
                    // saving flag.
                    onWon(won)
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    failure = error.workMessage()
                } finally {
                    saving = false
                }
            }
        }
    }

    WorkSheet(
        title = doneTitle,
        cancelTitle = cancelTitle,
        onCancel = onDismiss,
        doneTitle = confirmTitle,
        doneEnabled = canPin,
        onDone = confirm,
    ) {
        WorkSection(header = { WorkHeaderTitle(projectWord) }) {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                StarlingsField(
                    value = title,
                    onValueChange = { title = it.replace('\n', ' ') },
                    label = resources.getString(R.string.work_field_name),
                )
            }
        }
        // With no movable tasks, the whole section is hidden instead of showing an empty header.
        if (tasks.isNotEmpty()) {
            WorkSection(header = { WorkHeaderTitle(resources.getString(R.string.work_open_tasks_header)) }) {
                tasks.forEachIndexed { index, task ->
                    if (index > 0) WorkDivider()
                    // Toggles lock while saving, so the selection cannot change after the request
                    // has been built.
                    StarlingsToggle(
                        label = task.title,
                        checked = task.id in moving,
                        onCheckedChange = { checked ->
                            moving = if (checked) moving + task.id else moving - task.id
                        },
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        enabled = !saving,
                    )
                }
            }
        }
        failure?.let { message ->
            WorkSection { WorkErrorNotice(message) }
        }
        // One spinner covers both the initial task load and the win request.
        if (loading || saving) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.secondary, strokeWidth = 2.dp)
            }
        }
    }
}
