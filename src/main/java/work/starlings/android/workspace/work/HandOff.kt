/*
 * Lets the user hand a work card off to an agent. handOffActions builds a menu section whose agent
 * entries each emit a HandOffRequest. HandOffHost shows HandOffSheet while that request is
 * non-null, and the sheet collects the agent plus done-when and deliverable text. Confirming
 * dismisses the sheet at once and launches WorkStore.handOff, which opens a thread and posts the
 * message. The outcome reaches onResult later as the agent plus an error message, or null on
 * success.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.api.TeamRoutes
import work.starlings.android.ui.PickerOption
import work.starlings.android.ui.SearchablePickerRow
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsField
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkRowAction
import work.starlings.android.ui.WorkSection
import work.starlings.android.ui.WorkSheet
import work.starlings.android.workspace.team.displayName
import work.starlings.contracts.PeerWire
import work.starlings.contracts.ThreadHandoff
import work.starlings.contracts.ThreadMessageRefKind
import work.starlings.contracts.ThreadSendRef

/** Opens the card's subject thread, or the agent's own thread when the card has no subject,
 *  and posts the hand-off message referencing the card with the handoff attached. */
suspend fun WorkStore.handOff(
    r: Resources,
    target: HandOffTarget,
    agent: PeerWire,
    handoff: ThreadHandoff,
) {
    // Both subject fields must be present to open the subject thread; if either is null the
    // hand-off falls back to the agent's thread.
    val route = if (target.subjectKind == null || target.subjectId == null) {
        TeamRoutes.open(agent.email)
    } else {
        TeamRoutes.openSubject(target.subjectKind, target.subjectId)
    }
    // The thread must be opened first because its id is needed for the send call, so the two calls
    // run in sequence and a failure here skips the send.
    val thread = client.call(route).thread
    val body = HandOffText.message(
        r = r,
        cardLine = HandOffText.cardLine(r, target.issueNumber, target.title),
        doneWhen = handoff.doneWhen,
        deliverable = handoff.deliverable,
    )
    // In a channel the message is addressed to the agent and the agent is also listed in mentions;
    // in a direct thread neither is added.
    val content = if (target.inChannel) HandOffText.addressed(body, agent.email) else body
    val send = TeamRoutes.send(
        threadId = thread.id,
        text = content,
        refs = listOf(ThreadSendRef(ThreadMessageRefKind(target.refKind), target.refId)),
        mentions = if (target.inChannel) listOf(agent.email) else emptyList(),
        handoff = handoff,
    )
    client.call(send)
}

/**
 * Builds menu entries for handing off a card, one per agent, each forwarding a request that names
 * the card and that agent to pick.
 */
fun handOffActions(
    r: Resources,
    target: HandOffTarget,
    agents: List<PeerWire>,
    pick: (HandOffRequest) -> Unit,
): List<WorkRowAction> {
    // No agents yields no entries, so the separator label never appears alone.
    if (agents.isEmpty()) return emptyList()
    // With two agents the result has three entries: the separator label followed by the two agent
    // rows.
    return listOf(
        WorkRowAction(
            label = r.getString(R.string.work_hand_off_to),
            isSeparator = true,
        ),
    ) + agents.map { agent ->
        WorkRowAction(
            label = agent.displayName,
            onClick = { pick(HandOffRequest(target, agent)) },
        )
    }
}

/**
 * Shows the hand-off sheet for the current request and runs the hand-off when it is confirmed.
 */
@Composable
fun HandOffHost(
    store: WorkStore,
    request: HandOffRequest?,
    agents: List<PeerWire>,
    onDismiss: () -> Unit,
    onResult: (PeerWire, String?) -> Unit,
) {
    val resources = LocalContext.current.resources
    // The scope is created before the early return below. It therefore stays in composition after
    // the sheet is dismissed, and a hand-off still running is not cancelled by closing the sheet.
    val scope = rememberCoroutineScope()
    // A null request means no hand-off is in progress, so nothing is shown.
    val active = request ?: return
    val onHandOff: (PeerWire, ThreadHandoff) -> Unit = remember(scope, store, resources, active, onResult) {
        { selectedAgent, handoff ->
            scope.launch {
                val error = try {
                    store.handOff(resources, active.target, selectedAgent, handoff)
                    null
                } catch (e: Exception) {
                    // Cancellation is rethrown so the coroutine stops normally instead of
                    // reporting it as a failed hand-off.
                    if (e is CancellationException) throw e
                    workMessage(e)
                }
                // onResult receives null on success or the formatted error message, in both cases
                // after the sheet has already closed.
                onResult(selectedAgent, error)
            }
        }
    }
    HandOffSheet(
        cardTitle = active.target.title,
        agents = agents,
        preselected = active.agent,
        onDismiss = onDismiss,
        onHandOff = onHandOff,
    )
}

/**
 * Form for choosing the agent and describing the finish condition and deliverable; confirming
 * hands both back through onHandOff.
 */
@Composable
internal fun HandOffSheet(
    cardTitle: String,
    agents: List<PeerWire>,
    preselected: PeerWire?,
    onDismiss: () -> Unit,
    onHandOff: (PeerWire, ThreadHandoff) -> Unit,
) {
    val resources = LocalContext.current.resources
    val colors = Starlings.colors
    // An empty string means no explicit pick yet, so the agent falls back as computed below.
    val selectedAgentEmail = remember { mutableStateOf("") }
    val doneWhen = remember { mutableStateOf("") }
    val deliverable = remember { mutableStateOf("") }
    // With agents A and B and B preselected, the initial empty selection gives B; after choosing A
    // it gives A. If the chosen agent leaves the list, the choice reverts to the preselected
    // agent, then to the first agent.
    val selectedAgent = agents.firstOrNull { it.email == selectedAgentEmail.value } ?: preselected ?: agents.firstOrNull()
    val doneWhenValue = doneWhen.value.trim()
    val deliverableValue = deliverable.value.trim()
    val confirm = resources.getString(R.string.work_hand_off)
    val closeLabel = resources.getString(R.string.work_close)
    // Values are trimmed first, so whitespace-only text keeps confirm disabled.
    val enabled = selectedAgent != null && doneWhenValue.isNotEmpty() && deliverableValue.isNotEmpty()
    val submit: () -> Unit = {
        selectedAgent?.let { target ->
            onHandOff(target, ThreadHandoff(doneWhenValue, deliverableValue))
            // The sheet closes right after handing off and does not wait for the result.
            onDismiss()
        }
    }

    WorkSheet(
        title = confirm,
        closeLabel = closeLabel,
        onDismiss = onDismiss,
        confirm = confirm,
        confirmEnabled = enabled,
        onConfirm = submit,
    ) {
        WorkSection {
            Text(
                text = cardTitle,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                style = StarlingsType.footnote,
                color = colors.secondary,
            )
        }
        WorkSection {
            SearchablePickerRow(
                label = resources.getString(R.string.work_agent),
                value = selectedAgent?.displayName.orEmpty(),
                options = agents.map { PickerOption(id = it.email, title = it.displayName) },
                selected = selectedAgent?.email.orEmpty(),
                onSelect = { selectedAgentEmail.value = it },
                searchPlaceholder = resources.getString(R.string.work_no_options_match),
            )
        }
        WorkSection(
            header = { WorkHeaderTitle(resources.getString(R.string.work_done_when)) },
        ) {
            Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                StarlingsField(
                    value = doneWhen.value,
                    onValueChange = { doneWhen.value = it },
                    placeholder = resources.getString(R.string.work_done_when_placeholder),
                    singleLine = false,
                    minLines = 4,
                )
            }
        }
        WorkSection(
            header = { WorkHeaderTitle(resources.getString(R.string.work_deliverable)) },
        ) {
            Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                StarlingsField(
                    value = deliverable.value,
                    onValueChange = { deliverable.value = it.replace('\n', ' ') },
                    placeholder = resources.getString(R.string.work_deliverable_placeholder),
                )
            }
        }
    }
}
