package work.starlings.android.workspace.work

import android.content.res.Resources
import work.starlings.android.R
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticPulse
import work.starlings.android.ui.WorkRowAction
import work.starlings.contracts.CrmIssueState
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmMyTaskWire
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.PeerWire

/**
 * Row menus for the work lists. Which actions a row offers, and in which groups, comes from [WorkRowActions]; each menu here
 * describes its situation by field name and binds every action id it can be handed to a labelled [WorkRowAction].
 */

/**
 * Expands each group of action ids through [entry] and flattens the groups in order; the first row of every group is
 * marked as starting a new section.
 */
private fun build(groups: List<List<String>>, entry: (String) -> List<WorkRowAction>): List<WorkRowAction> = buildList {
    for (group in groups) {
        // The first expanded row starts the section, not the first id. If an id expands to
        // nothing, as "open-subject" does without a subject, the next row takes the marker. A
        // group that expands to nothing adds no rows and no section.
        group.flatMap(entry).forEachIndexed { i, action ->
            add(if (i == 0) WorkRowAction(action.title, action.danger, true, action.header, action.run) else action)
        }
    }
}

/**
 * The menu of a task in the mine or inbox lists.
 *
 * @param unowned true for inbox rows, which offer assignment to the members [WorkStore.assignable] returns; false for mine
 *   rows, which offer no assignment.
 */
fun mineTaskMenu(
    r: Resources, store: WorkStore, task: CrmMyTaskWire, unowned: Boolean, doors: TaskMenuDoors,
): List<WorkRowAction> {
    val keys = TaskKeys.of(task)
    // A null ref turns "hasSubject" off and leaves "open-subject" without a row.
    val ref = keys.subject(task.subjectTitle)
    // Only inbox rows look up assignable members. Mine rows get an empty list, so "canAssign" is
    // false and "assign" is never offered.
    val members = if (unowned) store.assignable(r.getString(R.string.work_me)) else emptyList()
    // Filing needs a project and a task not yet linked to a GitHub issue. With no project,
    // "file-github" binds to no row even if it is handed in.
    val projectId = keys.projectId
    return build(
        WorkRowActions.groups(
            WorkRowActions.Kind.TASK,
            if (unowned) "unowned" else "mine",
            mapOf(
                "hasSubject" to (ref != null),
                "hasCore" to false,
                "canFileOnGitHub" to (projectId != null && task.githubIssueNumber == null),
                "canAssign" to members.isNotEmpty(),
                "canHandOff" to doors.agents.isNotEmpty(),
                "canDelete" to true,
            ),
        ),
    ) { id -> when (id) {
        "open-mine" -> listOf(WorkRowAction(r.getString(R.string.work_open_in_mine), run = { doors.openTask(task.id) }))
        "open-subject" -> ref?.let { listOf(WorkRowAction(r.getString(R.string.work_open_named, it.title), run = { doors.openSubject(it) })) } ?: emptyList()
        "cancel" -> listOf(WorkRowAction(r.getString(R.string.work_cancel_task), run = { store.cancelTask(task.id) }))
        "delete" -> listOf(WorkRowAction(r.getString(R.string.work_delete), danger = true, run = { doors.confirmDelete(task.id, task.title) }))
        "hand-off" -> handOffActions(r, HandOffTarget.task(task.id, task.title, ref), doors.agents, doors.handOff)
        "complete" -> listOf(WorkRowAction(r.getString(R.string.work_done), run = { store.complete(task) }))
        "assign" -> listOf(WorkRowAction(r.getString(R.string.work_assign_to), header = true)) +
            members.map { m -> WorkRowAction(m.name, run = { store.assignTask(task.id, m) }) }
        "file-github" -> projectId?.let { pid ->
            listOf(WorkRowAction(r.getString(R.string.work_file_on_github), run = {
                store.act { store.fileOnGitHub(task.id, pid, task.title, null) }
            }))
        } ?: emptyList()
        else -> emptyList()
    } }
}

/**
 * The menu of a task on a subject's open view. Each write fires [landed] with its haptic and then [reload]s the view.
 */
fun subjectTaskMenu(
    r: Resources, store: WorkStore, task: CrmTaskWire, subject: SubjectRef, reload: () -> Unit,
    agents: List<PeerWire> = emptyList(), handOff: (HandOffRequest) -> Unit = {}, landed: HapticPulse? = null,
    confirmDelete: (id: String, title: String) -> Unit,
): List<WorkRowAction> {
    return build(
        WorkRowActions.groups(
            WorkRowActions.Kind.TASK,
            "subject_open",
            mapOf(
                "hasSubject" to true, // the row IS on this subject's open view
                "hasCore" to false,
                "canFileOnGitHub" to (task.projectId != null && task.githubIssueNumber == null),
                "canHandOff" to agents.isNotEmpty(),
                "canDelete" to true,
            ),
        ),
    ) { id -> when (id) {
        "complete" -> listOf(WorkRowAction(r.getString(R.string.work_done), run = { store.act {
            // These steps run in order inside one act block. The haptic and reload come only after
            // update returns, so a failed write skips both and the view keeps its old state.
            store.update(task.id, TaskWrites.completion(true)); landed?.fire(Haptic.SUCCESS); reload()
        } }))
        "cancel" -> listOf(WorkRowAction(r.getString(R.string.work_cancel_task), run = { store.act {
            // This follows the same order as completion, but with the destructive haptic.
            store.update(task.id, TaskWrites.cancellation); landed?.fire(Haptic.DESTRUCTIVE); reload()
        } }))
        "delete" -> listOf(WorkRowAction(r.getString(R.string.work_delete), danger = true, run = { confirmDelete(task.id, task.title) }))
        // `?: subject.id`: a task without a project is filed under the subject's id.
        "file-github" -> listOf(WorkRowAction(r.getString(R.string.work_file_on_github), run = { store.act {
            // Unlike the mine menu, this passes the task notes along with the title.
            store.fileOnGitHub(task.id, task.projectId ?: subject.id, task.title, task.notes); landed?.fire(Haptic.SUCCESS); reload()
        } }))
        "hand-off" -> handOffActions(r, HandOffTarget.task(task.id, task.title, subject), agents, handOff)
        else -> emptyList()
    } }
}

/**
 * The menu of a proposed task on a subject's open view: accept or decline the proposal through
 * [TaskWrites.proposalDecision], then fire [landed] and [reload].
 */
fun subjectProposedTaskMenu(
    r: Resources, store: WorkStore, task: CrmTaskWire, reload: () -> Unit, landed: HapticPulse? = null,
): List<WorkRowAction> = build(
    WorkRowActions.groups(
        WorkRowActions.Kind.TASK,
        "subject_proposed",
        mapOf("hasCore" to false),
    ),
) { id -> when (id) {
    "accept" -> listOf(WorkRowAction(r.getString(R.string.work_accept), run = { store.act {
        // Accepting and declining share one write with the flag flipped. Only the haptic and the
        // danger marking differ.
        store.update(task.id, TaskWrites.proposalDecision(true)); landed?.fire(Haptic.SUCCESS); reload()
    } }))
    "decline" -> listOf(WorkRowAction(r.getString(R.string.work_decline), danger = true, run = { store.act {
        store.update(task.id, TaskWrites.proposalDecision(false)); landed?.fire(Haptic.DESTRUCTIVE); reload()
    } }))
    else -> emptyList()
} }

/**
 * Close or reopen an issue in place. [projectId] and [after] are handed to [WorkStore.setIssueState].
 */
fun issueStateMenu(
    r: Resources, store: WorkStore, issue: CrmIssueWire, projectId: String?, after: suspend () -> Unit = {},
): List<WorkRowAction> {
    // Keep only the state moves, and drop groups left empty.
    val rows = WorkRowActions.groups(
        WorkRowActions.Kind.ISSUE, "row", mapOf("isOpen" to (issue.state == CrmIssueState.OPEN)),
    ).mapNotNull { row -> row.filter { it == "close-issue" || it == "close-not-planned" || it == "reopen-issue" }.ifEmpty { null } }
    // Only state moves reach this point, so every row here changes the issue's state.
    // "close-not-planned" is the one marked as danger.
    return build(rows) { id -> when (id) {
        "close-issue" -> listOf(WorkRowAction(r.getString(R.string.work_close_issue), run = { store.setIssueState(issue, IssueStateChange.CLOSE, projectId, after) }))
        "close-not-planned" -> listOf(WorkRowAction(r.getString(R.string.work_close_not_planned),
            danger = true, run = { store.setIssueState(issue, IssueStateChange.CLOSE_NOT_PLANNED, projectId, after) }))
        "reopen-issue" -> listOf(WorkRowAction(r.getString(R.string.work_reopen_issue), run = { store.setIssueState(issue, IssueStateChange.REOPEN, projectId, after) }))
        else -> emptyList()
    } }
}

/**
 * The menu of an unowned issue: assign it to a member, close or reopen it, or hand it to an agent.
 */
fun unownedIssueMenu(
    r: Resources, store: WorkStore, issue: CrmIssueWire, agents: List<PeerWire>, handOff: (HandOffRequest) -> Unit,
): List<WorkRowAction> {
    // Members are fetched before the groups are built, because "canAssign" depends on whether any
    // exist.
    val members = store.assignable(r.getString(R.string.work_me), true)
    val rows = WorkRowActions.groups(
        WorkRowActions.Kind.ISSUE, "unowned",
        mapOf("isOpen" to (issue.state == CrmIssueState.OPEN), "canAssign" to members.isNotEmpty(), "canHandOff" to agents.isNotEmpty()),
    )
        // Keep only the actions bound below, and drop groups left empty.
        .mapNotNull { row -> row.filter { it in setOf("assign", "close-issue", "close-not-planned", "reopen-issue", "hand-off") }.ifEmpty { null } }
    // This target is built once and shared by every hand-off row for the issue.
    val target = HandOffTarget.issue(issue.id, issue.number, issue.title, null)
    // Unlike [issueStateMenu], these state changes pass a null project and no after-callback.
    return build(rows) { id -> when (id) {
        "assign" -> listOf(WorkRowAction(r.getString(R.string.work_assign_to), header = true)) +
            members.map { m -> WorkRowAction(m.name, run = { store.assignIssue(issue, m) }) }
        "close-issue" -> listOf(WorkRowAction(r.getString(R.string.work_close_issue), run = { store.setIssueState(issue, IssueStateChange.CLOSE, null) }))
        "reopen-issue" -> listOf(WorkRowAction(r.getString(R.string.work_reopen_issue), run = { store.setIssueState(issue, IssueStateChange.REOPEN, null) }))
        "close-not-planned" -> listOf(WorkRowAction(r.getString(R.string.work_close_not_planned),
            danger = true, run = { store.setIssueState(issue, IssueStateChange.CLOSE_NOT_PLANNED, null) }))
        "hand-off" -> handOffActions(r, target, agents, handOff)
        else -> emptyList()
    } }
}

/**
 * The commercial-inbox row menu: open the subject, or dismiss the item under [key].
 */
fun commercialInboxMenu(
    r: Resources, store: WorkStore, key: String, subject: SubjectRef, openSubject: (SubjectRef) -> Unit,
): List<WorkRowAction> = build(
    WorkRowActions.groups(
        WorkRowActions.Kind.INBOX_COMMERCIAL,
        "row",
        mapOf("isDismissed" to false), // the row is visible, so it is not dismissed
    ),
) { id -> when (id) {
    "open-subject" -> listOf(WorkRowAction(r.getString(R.string.work_open_named, subject.title), run = { openSubject(subject) }))
    "dismiss" -> listOf(WorkRowAction(r.getString(R.string.work_dismiss), danger = true, run = { store.dismiss(key) }))
    else -> emptyList()
} }
