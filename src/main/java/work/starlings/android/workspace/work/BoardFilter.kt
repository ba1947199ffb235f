/*
 * Keeps the Work board's filter choices as Compose state and draws the two filter buttons that
 * edit them. BoardFilter holds the holder, due and side selections, the resolved "Mine" email and
 * the last column error, and passes hands each card to WorkItems with those values, so anything
 * reading them recomposes when a menu choice writes them. BoardFilterButton builds one ChoiceMenu
 * with holder, due, side and column groups. The first three write straight into the BoardFilter,
 * while the column group launches a store write through BoardColumns.toggled. TaskFilterButton
 * offers only due and side, owns no filter state and reports choices through callbacks.
 */
package work.starlings.android.workspace.work

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.ZoneId
import work.starlings.android.WorkCard
import work.starlings.android.WorkDueFilter
import work.starlings.android.WorkHolderChoice
import work.starlings.android.WorkItems
import work.starlings.android.WorkSideFilter
import android.content.res.Resources
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.outlined.FilterAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import work.starlings.android.R
import work.starlings.android.WorkStage
import work.starlings.android.ui.Starlings
import work.starlings.contracts.CrmTeamMemberKind

/**
 * The board's local filter state. The rules themselves come from the shared [WorkItems] helper,
 * so they cannot drift.
 */
class BoardFilter {
    /**
     * Holder is a wire string rather than an enum because it also carries the per-agent values
     * built in the menu below; it starts at ANYONE's wire.
     */
    var holder: String by mutableStateOf(WorkHolderChoice.ANYONE.wire)
    var due: WorkDueFilter by mutableStateOf(WorkDueFilter.ANY)
    var side: WorkSideFilter by mutableStateOf(WorkSideFilter.ANY)

    /** Who "Mine" means. Starts unresolved. */
    var agentEmail: String? by mutableStateOf(null)

    /** The last error, or null when there is none. */
    var error: String? by mutableStateOf(null)

    /** True when any filter is off its default. */
    val isNarrowed: Boolean
        get() = holder != WorkHolderChoice.ANYONE.wire || due != WorkDueFilter.ANY || side != WorkSideFilter.ANY

    /**
     * Whether [card] passes the holder, due and side filters.
     */
    fun passes(card: WorkCard, now: Long, zone: ZoneId): Boolean =
        WorkItems.passesHolderFilter(card, holder, agentEmail) && WorkItems.passesTaskFilter(card, due, side, now, zone)
}

/** The Work board filter button and menu. */

@Composable
fun BoardFilterButton(store: WorkStore, filter: BoardFilter) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    val label = resources.getString(R.string.work_filter_board)
    val hidden = store.boardHiddenStages
    // The icon counts as active when a filter is narrowed or any column is hidden, even though
    // hidden columns live in the store and not in this filter.
    val active = filter.isNarrowed || hidden.isNotEmpty()

    Box(contentAlignment = Alignment.TopStart) {
        // clearAndSetSemantics replaces the child semantics, so a screen reader announces only the
        // label as a button; the Icon's null contentDescription keeps it from adding anything.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clickable(role = Role.Button) { expanded = true }
                .clearAndSetSemantics {
                    contentDescription = label
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (active) Icons.Filled.FilterAlt else Icons.Outlined.FilterAlt,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (active) colors.accent else colors.primary,
            )
        }
        // Only agents with a nonblank email are listed, since each agent row's value is built from
        // that email.
        val agents = store.team.filter { it.kind == CrmTeamMemberKind.AGENT && !it.email.isNullOrBlank() }
        // Rows come in a fixed order: holder, due, side, then columns. Every header after the
        // first sets startsGroup, and each row's checked flag is computed from the current filter
        // at composition.
        val choices = buildList<MenuChoice> {
            add(MenuChoice(resources.getString(R.string.work_held_by), header = true))
            WorkHolderChoice.entries.forEach { choice ->
                add(
                    MenuChoice(
                        holderTitle(resources, choice),
                        checked = filter.holder == choice.wire,
                        run = { filter.holder = choice.wire },
                    ),
                )
            }
            agents.forEach { agent ->
                val value = "agent:${agent.email}"
                add(
                    MenuChoice(
                        agent.name,
                        checked = filter.holder == value,
                        run = { filter.holder = value },
                    ),
                )
            }
            add(MenuChoice(resources.getString(R.string.work_due), startsGroup = true, header = true))
            WorkDueFilter.entries.forEach { choice ->
                add(
                    MenuChoice(
                        dueTitle(resources, choice),
                        checked = filter.due == choice,
                        run = { filter.due = choice },
                    ),
                )
            }
            add(MenuChoice(resources.getString(R.string.work_side), startsGroup = true, header = true))
            WorkSideFilter.entries.forEach { choice ->
                add(
                    MenuChoice(
                        sideTitle(resources, choice),
                        checked = filter.side == choice,
                        run = { filter.side = choice },
                    ),
                )
            }
            add(MenuChoice(resources.getString(R.string.work_columns), startsGroup = true, header = true))
            WorkStage.entries.forEach { stage ->
                val shown = stage !in hidden
                add(
                    MenuChoice(
                        WorkFormat.stageTitle(resources, stage),
                        checked = shown,
                        run = {
                            scope.launch {
                                // The write runs in the composition's coroutine scope. Success
                                // clears any earlier error, and a failure stores its message in
                                // filter.error.
                                try {
                                    store.setBoardHiddenStages(BoardColumns.toggled(hidden, stage, !shown))
                                    filter.error = null
                                } catch (e: Exception) {
                                    // Cancellation is rethrown so that leaving the composition
                                    // cancels the coroutine normally instead of being recorded as
                                    // an error.
                                    if (e is CancellationException) throw e
                                    filter.error = e.workMessage()
                                }
                            }
                        },
                    ),
                )
            }
        }
        // The menu shows the built list while expanded is true, and dismissing it resets expanded.
        ChoiceMenu(expanded, onDismiss = { expanded = false }, choices)
    }
}

/** The task filter button and menu, with due date and side only. */
@Composable
fun TaskFilterButton(
    due: WorkDueFilter,
    side: WorkSideFilter,
    onDue: (WorkDueFilter) -> Unit,
    onSide: (WorkSideFilter) -> Unit,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    var expanded by remember { mutableStateOf(false) }
    val label = resources.getString(R.string.work_filter_the_tasks)
    // Unlike the board button, active here ignores holder and columns, since this menu edits only
    // due and side.
    val active = due != WorkDueFilter.ANY || side != WorkSideFilter.ANY
    Box(contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clickable(role = Role.Button) { expanded = true }
                .clearAndSetSemantics {
                    contentDescription = label
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (active) Icons.Filled.FilterAlt else Icons.Outlined.FilterAlt,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (active) colors.accent else colors.primary,
            )
        }
        // Rows only call back. The caller must pass the new value back in through due or side for
        // the check mark to move.
        val choices = buildList<MenuChoice> {
            add(MenuChoice(resources.getString(R.string.work_due), header = true))
            WorkDueFilter.entries.forEach { choice ->
                add(MenuChoice(dueTitle(resources, choice), due == choice, run = { onDue(choice) }))
            }
            add(MenuChoice(resources.getString(R.string.work_side), startsGroup = true, header = true))
            WorkSideFilter.entries.forEach { choice ->
                add(MenuChoice(sideTitle(resources, choice), side == choice, run = { onSide(choice) }))
            }
        }
        ChoiceMenu(expanded, onDismiss = { expanded = false }, choices)
    }
}

/**
 * Each title is a when expression over every enum entry, so adding an entry to the enum will not
 * compile until it is given a string here, in dueTitle and in sideTitle.
 */
private fun holderTitle(r: Resources, choice: WorkHolderChoice): String = r.getString(
    when (choice) {
        WorkHolderChoice.ANYONE -> R.string.work_anyone
        WorkHolderChoice.PEOPLE -> R.string.work_people
        WorkHolderChoice.AGENTS -> R.string.work_any_agent
    },
)

private fun dueTitle(r: Resources, choice: WorkDueFilter): String = r.getString(
    when (choice) {
        WorkDueFilter.ANY -> R.string.work_any_date
        WorkDueFilter.OVERDUE -> R.string.work_overdue
    },
)

private fun sideTitle(r: Resources, choice: WorkSideFilter): String = r.getString(
    when (choice) {
        WorkSideFilter.ANY -> R.string.work_any_side
        WorkSideFilter.TEAM -> R.string.work_side_team
        WorkSideFilter.CLIENT -> R.string.work_side_client
        WorkSideFilter.UNASSIGNED -> R.string.work_unassigned
    },
)
