package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import work.starlings.android.ui.Haptic
import work.starlings.android.ui.HapticPulseEffect
import work.starlings.android.ui.HapticWhenSet
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkSection
import work.starlings.android.workspace.team.LocalTeamStore
import work.starlings.contracts.CrmTaskWire

// ─── Tasks pane ──────────────────────────────────────────────────────────

@Composable
private fun SubjectTasksPane(
    store: WorkStore,
    state: SubjectTasksState,
    ref: SubjectRef,
    onOpenThread: (CrmTaskWire) -> Unit,
) {
    val context = LocalContext.current
    val r = context.resources
    val scope = rememberCoroutineScope()
    // Read once per composition, so every row measures time against the same instant; the value
    // only moves forward when the pane recomposes.
    val nowMs = System.currentTimeMillis()

    // ───── Delete-task confirmation ─────
    // Set to (taskId, taskTitle) when the user taps the overflow's Delete.
    var pendingDelete by remember { mutableStateOf<Pair<String, String>?>(null) }
    // The dialog stays up while pendingDelete is non-null. Both paths clear it, and confirm clears
    // it before calling the store so the dialog closes right away.
    pendingDelete?.let { (taskId, taskTitle) ->
        TaskDeleteDialog(
            taskTitle = taskTitle,
            onDismiss = { pendingDelete = null },
            onConfirm = {
                pendingDelete = null
                store.deleteTask(taskId, state)
            },
        )
    }

    // ───── Hand-off sub-flow ─────
    // Peers a task can be handed off to; empty when there is no team store.
    val teamStore = LocalTeamStore.current
    val roster = teamStore?.roster
    // Falls back to an empty list when there is no team store or no roster.
    val peers = roster?.agents ?: emptyList()

    var pendingHandOff by remember { mutableStateOf<HandOffRequest?>(null) }
    // Hand-off failures go into state.errorMessage, so they appear in the alert card below and
    // trigger the error haptic like any other mutation failure.
    HandOffHost(
        store = store,
        request = pendingHandOff,
        peers = peers,
        onDismiss = { pendingHandOff = null },
        onError = { _, msg -> state.errorMessage = msg },
    )

    HapticPulseEffect(state.haptic)
    // Plays the error haptic when errorMessage is set; refresh errors alone do not trigger it.
    HapticWhenSet(Haptic.ERROR, state.errorMessage)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Mutation error first, otherwise the refresh error.
        val alertMessage = state.errorMessage ?: state.refreshError
        // When both errors are present, only the mutation error is shown. It uses the negative
        // color, and a refresh error uses the warning color.
        if (alertMessage != null) {
            item {
                WorkSection {
                    FlatCard {
                        androidx.compose.foundation.layout.Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                text = alertMessage,
                                style = work.starlings.android.ui.theme.AppType.footnote,
                                color = if (state.errorMessage != null) LedgerColors.negative else LedgerColors.warning,
                                modifier = Modifier.weight(1f),
                            )
                            // Clears both errors before reloading, so the card goes away while the
                            // reload runs.
                            androidx.compose.material3.TextButton(
                                onClick = {
                                    state.errorMessage = null
                                    state.refreshError = null
                                    scope.launch { state.reload() }
                                },
                            ) {
                                Text(
                                    r.getString(R.string.work_try_again),
                                    style = work.starlings.android.ui.theme.AppType.body,
                                )
                            }
                        }
                    }
                }
            }
        }

        // ───── Proposed (agent-drafted, awaiting approval) ─────
        // Rendered above the open list.
        val proposed = state.proposed
        if (proposed.isNotEmpty()) {
            item {
                WorkSection(
                    header = {
                        WorkHeaderTitle(
                            text = r.getString(R.string.work_proposed),
                        )
                    },
                    footer = r.getString(R.string.work_proposed_footer),
                ) {
                    // Dividers go between rows only, never above the first one.
                    proposed.forEachIndexed { index, proposal ->
                        if (index > 0) WorkDivider()
                        ProposedTaskRow(
                            wire = proposal,
                            onApprove = {
                                scope.launch {
                                    // Clears the previous error before each attempt, so an old
                                    // message never sits beside a newer success. On failure the
                                    // message is replaced, and a throwable with a null message
                                    // leaves the alert hidden.
                                    state.errorMessage = null
                                    runCatching {
                                        state.approve(proposal)
                                    }.onSuccess {
                                        state.haptic.pulse()
                                    }.onFailure { err ->
                                        state.errorMessage = err.message
                                    }
                                }
                            },
                            onDismiss = {
                                scope.launch {
                                    // Same error handling as approve: clear first, pulse on
                                    // success, show the message on failure.
                                    state.errorMessage = null
                                    runCatching {
                                        state.dismiss(proposal)
                                    }.onSuccess {
                                        state.haptic.pulse()
                                    }.onFailure { err ->
                                        state.errorMessage = err.message
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }

        // ───── Open tasks ─────
        item {
            val open = state.open
            // The count comes from state.visible, while the rows below come from state.open. An
            // empty visible list shows the plain title with no number.
            val title = if (state.visible.isEmpty()) {
                r.getString(R.string.work_tasks)
            } else {
                r.getString(R.string.work_n_open, state.visible.size)
            }
            WorkSection(
                header = { WorkHeaderTitle(text = title) },
            ) {
                open.forEachIndexed { index, wire ->
                    if (index > 0) WorkDivider()
                    TaskRow(
                        wire = wire,
                        nowMs = nowMs,
                        onToggle = {
                            scope.launch {
                                // Same error handling as the proposal actions; the haptic pulse
                                // fires only once the store call returns without throwing.
                                state.errorMessage = null
                                runCatching {
                                    // Flips the done flag of the row as it was rendered.
                                    store.setDone(wire, !wire.done)
                                }.onSuccess {
                                    state.haptic.pulse()
                                }.onFailure {
                                    state.errorMessage = it.message
                                }
                            }
                        },
                        onOverflow = { action ->
                            when (action) {
                                TaskRowAction.Thread -> onOpenThread(wire)
                                TaskRowAction.HandOff -> pendingHandOff = HandOffRequest(wire)
                                // Captures the id and title together, so the dialog text and the
                                // deleted task always come from the same row.
                                TaskRowAction.Delete -> pendingDelete = (wire.id to wire.title)
                                else -> {
                                    // Other overflow actions do nothing here.
                                }
                            }
                        },
                    )
                }
            }
        }

        // Bottom spacing.
        item { androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(40.dp)) }
    }
}
