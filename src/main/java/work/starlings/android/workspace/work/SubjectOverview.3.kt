package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkMark
import work.starlings.android.ui.WorkMeta
import work.starlings.android.ui.WorkRow
import work.starlings.android.ui.WorkRowMenu
import work.starlings.android.workspace.FavoriteTargets
import work.starlings.android.workspace.favoriteRowAction
import work.starlings.contracts.CrmContact
import work.starlings.contracts.CrmDecision
import work.starlings.contracts.CrmIssueWire
import work.starlings.contracts.CrmLicense
import work.starlings.contracts.CrmTaskWire

// Row and menu content for the tasks, issues, contacts, licenses and decisions of the
// subject overview, with the helpers that launch their reloads.
@Composable
private fun taskRow(
    wire: CrmTaskWire,
    now: Long,
    scope: CoroutineScope,
    state: SubjectTasksState,
    resources: Resources,
    repository: WorkStore,
    subject: SubjectRef,
    spaces: List<StarlingWorkspace>,
    handOffState: MutableState<HandOffRequest>,
    pairState: MutableState<Pair<String, String>>,
    onOpen: (CrmTaskWire) -> Unit,
) {
    // The caller passes `now` in, so every row judges overdue against the same instant rather than
    // each reading the clock.
    val overdue = TaskDates.isOverdue(wire.dueDate, now)
    // Keyed on scope and state so the lambda handed to the menus stays the same object across
    // recompositions and is rebuilt only when either changes.
    val reload = remember(scope, state) { { reloadTasks(scope, state) } }
    val favorite = favoriteRowAction(FavoriteTargets.task(wire.id))
    // Proposed tasks only get the proposal menu.
    val menu =
        if (TaskStatus.of(wire.status).isProposed) {
            // Only the proposal menu is built here, so hand-off and pairing are not offered until
            // the task leaves the proposed status.
            subjectProposedTaskMenu(resources, repository, wire, reload)
        } else {
            subjectTaskMenu(
                resources,
                repository,
                wire,
                subject,
                reload,
                spaces,
                remember { { request: HandOffRequest -> setHandOffRequest(handOffState, request) } },
                onPair = remember { { id: String, title: String -> setSubjectPair(pairState, id to title) } },
            )
        }
    // `favoriteRowAction` may return null; `listOfNotNull` then leaves the menu unchanged,
    // otherwise the favorite entry is always appended last.
    WorkRowMenu(menu + listOfNotNull(favorite)) { showMenu ->
        WorkRow(
            title = wire.title,
            onClick = remember(onOpen, wire) { { onOpen(wire) } },
            onLongClick = showMenu,
            leading = {
                WorkMark(
                    imageVector = if (overdue) Icons.Outlined.ErrorOutline else Icons.Filled.Check,
                    tint = if (overdue) Starlings.colors.danger else Starlings.colors.secondary,
                )
            },
            trailing = {
                WorkMeta(
                    listOfNotNull(
                        WorkFormat.status(resources, TaskStatus.of(wire.status)),
                        OverviewText.day(wire.dueDate)?.let { resources.getString(R.string.work_due_on, it) },
                    ).joinToString(" \u00b7 "),
                )
            },
        )
    }
}

/**
 * Returns at once without waiting; the reload runs in the caller's scope and is cancelled with it.
 * Repeated calls start separate coroutines.
 */
private fun reloadTasks(scope: CoroutineScope, state: SubjectTasksState) {
    scope.launch { reloadSubjectTasks(state) }
}

private fun refreshTasks(scope: CoroutineScope, state: SubjectTasksState) {
    scope.launch { refreshTaskList(state) }
}

@Composable
private fun issueRow(
    wire: CrmIssueWire,
    resources: Resources,
    repository: WorkStore,
    subject: SubjectRef,
    state: SubjectIssuesState,
    onPick: (SubjectPane) -> Unit,
) {
    // Only a state that maps to OPEN counts as open; every other state, including unrecognised
    // ones, gets the check-circle mark.
    val open = IssueThread.state(wire.state, wire.stateReason) == IssueThread.State.OPEN
    // Keyed on state so the suspend callback given to the issue menu is rebuilt only when a
    // different issue state holder is passed.
    val onChanged: suspend () -> Unit = remember(state) { { reloadSubjectIssues(state) } }
    WorkRowMenu(issueStateMenu(resources, repository, wire, subject.id, onChanged)) { showMenu ->
        WorkRow(
            title = wire.title,
            onClick = remember(onPick) { { onPick(SubjectPane.ISSUES) } },
            onLongClick = showMenu,
            leading = {
                WorkMark(
                    imageVector = if (open) Icons.Outlined.Circle else Icons.Outlined.CheckCircle,
                )
            },
            trailing = {
                WorkMeta("${wire.repo} #${wire.number} \u00b7 ${issueStateSummary(resources, wire)}")
            },
        )
    }
}

private fun selectContact(onSelect: (String) -> Unit, contact: CrmContact) {
    onSelect(contact.id)
}

private fun refreshOverview(scope: CoroutineScope, state: SubjectOverviewState) {
    scope.launch { refreshOverviewCounts(state) }
}

private fun refreshOverviewDecisions(scope: CoroutineScope, state: SubjectOverviewState) {
    scope.launch { refreshOverviewContacts(state) }
}

private fun selectLicense(license: CrmLicense, state: MutableState<CrmLicense>) {
    setLicense(state, license)
}

private fun refreshOverviewActivity(scope: CoroutineScope, state: SubjectOverviewState) {
    scope.launch { refreshOverviewActivityState(state) }
}

@Composable
private fun RowScope.decisionMeta(resources: Resources, decision: CrmDecision, state: SubjectOverviewState) {
    WorkMeta(OverviewText.decision(resources, decision, state.goals))
}

private fun refreshOverviewIssues(scope: CoroutineScope, state: SubjectOverviewState) {
    scope.launch { refreshOverviewLinks(state) }
}

private fun refreshOverviewTasks(scope: CoroutineScope, state: SubjectOverviewState) {
    scope.launch { refreshOverviewMembers(state) }
}

private fun refreshOverviewLicenses(
    scope: CoroutineScope,
    state: SubjectOverviewState,
    onResult: (String, String, String) -> Unit,
) {
    // The three strings reach `onResult` exactly as `refreshOverviewLicenseList` supplies them,
    // from inside the launched coroutine.
    scope.launch { refreshOverviewLicenseList(state, onResult) }
}
