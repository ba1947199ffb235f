package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkMark
import work.starlings.android.ui.WorkMeta
import work.starlings.android.ui.WorkRow
import work.starlings.android.workspace.team.TeamStore
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmLicense
import work.starlings.contracts.GoalStatus
import work.starlings.contracts.PeerWire

// Subject overview code: readers and writers for the pane's state holders, the builder
// for grouped overview sections, and the handlers and rows used by the sections.
// Declared with the rest of the pane and used here:
// private fun setGoal(state: MutableState<CrmGoal>, goal: CrmGoal)

/** Readers and writers for the pane's state holders. */
private val MutableState<List<String>>.strings: List<String> get() = value

private val MutableState<String>.text: String get() = value

private val MutableState<CrmLicense>.license: CrmLicense get() = value

private val MutableState<CrmGoal>.goal: CrmGoal get() = value

private val MutableState<Boolean>.flag: Boolean get() = value

private fun MutableState<Boolean>.setFlag(flag: Boolean) { value = flag }

/**
 * This reads and writes the same value as flag and setFlag; the two pairs differ only in name.
 */
private val MutableState<Boolean>.otherFlag: Boolean get() = value

private fun MutableState<Boolean>.setOtherFlag(flag: Boolean) { value = flag }

private val MutableState<Pair<String, String>>.pair: Pair<String, String> get() = value

private val MutableState<HandOffRequest>.request: HandOffRequest get() = value

/**
 * One grouped section, or null when it has no header action, no flag, no note and no
 * items. The section's pane link is only offered for panes that are drawn.
 */
private fun group(
    onPane: (SubjectPane) -> Unit,
    title: String,
    subtitle: String,
    count: Int,
    items: List<@Composable () -> Unit>,
    flag: Boolean = false,
    note: String? = null,
    onClick: (() -> Unit)? = null,
    pane: SubjectPane? = null,
    onHeader: (() -> Unit)? = null,
    badge: String? = null,
): OverviewSection? {
    // A section with no items is still kept when it has a header action, a flag or a note; only a
    // section with none of the four is dropped.
    if (onHeader == null && !flag && note == null && items.isEmpty()) return null
    // The pane link is built only for a pane in SubjectPanes.drawn, so a section never links to a
    // pane that is not drawn.
    return OverviewSection(
        title,
        subtitle,
        count,
        items,
        flag,
        note,
        onClick,
        if (pane != null && pane in SubjectPanes.drawn) { -> onPane(pane) } else null,
        onHeader,
        badge,
    )
}

/** Opens the overview in the given scope. */
private fun onOverviewOpened(scope: CoroutineScope, state: SubjectOverviewState) {
    // The Job from launch is not kept, so this work stops only when the scope is cancelled.
    scope.launch { openOverview(state) }
}

/** Runs the menu action for one person. */
private fun onPeerMenu(scope: CoroutineScope, state: SubjectOverviewState, wire: PeerWire) {
    scope.launch { runPeerMenu(state, wire) }
}

/** Runs the team action in the given scope. */
private fun onTeamAction(scope: CoroutineScope, store: TeamStore) {
    scope.launch { runTeamAction(store) }
}

/** Passes the person's e-mail address on, with the flag set. */
private fun onPeerEmail(function: (String, Boolean) -> Unit, wire: PeerWire) {
    // The flag argument is always true here.
    function(wire.email, true)
}

/** Selects a section in the given scope. */
private fun onSectionSelected(
    scope: CoroutineScope,
    state: SubjectOverviewState,
    function: (String, Boolean, Boolean) -> Unit,
) {
    scope.launch { selectSection(state, function) }
}

/**
 * One goal in the Goals section. The icon shows whether the goal is met, late or open,
 * and is tinted with the danger colour when the goal is late. Clicking selects the goal.
 */
@Composable
private fun goalRow(goal: CrmGoal, date: LocalDate, state: MutableState<CrmGoal>, resources: Resources) {
    val late = Goals.isLate(goal, date)

    // The click lambda is remembered per goal, so it is rebuilt only when the goal changes.
    WorkRow(
        title = goal.title,
        onClick = remember(goal) { { setGoal(state, goal) } },
        leading = {
            WorkMark(
                when {
                    // MET is checked before lateness, so a met goal shows the check mark even when
                    // Goals.isLate is true.
                    goal.status == GoalStatus.MET -> Icons.Outlined.CheckCircle
                    late -> Icons.Outlined.ErrorOutline
                    else -> Icons.Outlined.Flag
                },
                tint = if (late) Starlings.colors.danger else Starlings.colors.secondary,
            )
        },
    ) {
        WorkMeta(OverviewText.goal(resources, goal, date))
    }
}

/** Refreshes the subject in the given scope. */
private fun onSubjectRefresh(scope: CoroutineScope, state: SubjectOverviewState) {
    scope.launch { refreshSubject(state) }
}

/** Sets the flag, then starts the work in the given scope. */
private fun onWorkStarted(scope: CoroutineScope, state: MutableState<Boolean>, store: WorkStore) {
    // The flag is set synchronously, before startWork begins, and nothing in this function clears
    // it.
    state.setFlag(true)
    scope.launch { startWork(store) }
}

/** Runs the subject action in the given scope. */
private fun onSubjectAction(scope: CoroutineScope, state: SubjectOverviewState) {
    scope.launch { runSubjectAction(state) }
}
