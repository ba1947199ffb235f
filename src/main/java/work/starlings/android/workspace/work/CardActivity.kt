/*
 * Fetches the activity lines of one card reference, keeps them in Compose state, and renders them
 * as a list in which pending questions can be answered in place. Loading runs in a LaunchedEffect
 * keyed on refId, while answers run in a remembered coroutine scope. Both paths write the same
 * lines and error state, and the render reads that state. The answering set links each answer
 * request to its buttons, which stay disabled until the request finishes.
 */
package work.starlings.android.workspace.work

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import work.starlings.android.R
import work.starlings.android.api.TeamMediaRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.android.ui.WorkActionRow
import work.starlings.android.ui.WorkDivider
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkNote
import work.starlings.android.ui.WorkPlaceholderRows
import work.starlings.android.ui.WorkSection
import work.starlings.android.workspace.team.isWithdrawn
import work.starlings.contracts.ThreadMessageType
import work.starlings.contracts.ThreadMessageWire
import work.starlings.contracts.ThreadQuestionMode

/**
 * Shows the activity lines of a card reference, loaded through CardLines.route and reduced with
 * CardLines. Single-select questions get their answer buttons inline, next to the line.
 */
@Composable
fun CardActivitySection(store: WorkStore, refKind: String, refId: String) {
    val resources = LocalContext.current.getResources()
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    // Keyed on refId, so switching cards resets lines to null and shows the placeholder until the
    // new load finishes; null means not loaded yet, which differs from an empty list.
    var lines by remember(refId) { mutableStateOf<List<ThreadMessageWire>?>(null) }
    var error by remember(refId) { mutableStateOf<String?>(null) }
    // Holds the ids of question lines whose answer request is still in flight. Unlike lines and
    // error, it is not keyed on refId, so it keeps its contents across a card switch.
    val answering = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Restarts whenever refId changes, cancelling any load still running for the previous card; a
    // successful load also clears an earlier error.
    LaunchedEffect(refId) {
        try {
            val response = store.client.call(CardLines.route(refKind, refId))
            lines = response.lines
            error = null
        } catch (cause: Exception) {
            // Rethrown so that cancellation, such as a refId change or leaving composition, ends
            // the coroutine quietly instead of appearing as an error notice.
            if (cause is CancellationException) throw cause
            error = cause.workMessage()
        }
    }

    fun answer(wire: ThreadMessageWire, optionId: String) {
        // The id is added before the launch so the question's buttons disable on the very next
        // recomposition. The set is replaced rather than mutated so the state object registers the
        // change.
        answering.value = answering.value + wire.id
        scope.launch {
            try {
                val response = store.client.call(
                    TeamMediaRoutes.answerQuestion(wire.threadId, wire.id, listOf(optionId)),
                )
                // The returned message is appended to the end, so CardLines.answers and
                // CardLines.shown see it on the next composition; if nothing has loaded yet, the
                // list starts empty.
                lines = (lines ?: emptyList()) + response.message
                error = null
                // Runs only after a successful answer, never on failure.
                store.questionResolved()
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                error = cause.workMessage()
            } finally {
                // Runs on success, failure and cancellation alike, so the question's buttons
                // always come back enabled.
                answering.value = answering.value - wire.id
            }
        }
    }

    WorkSection(title = { WorkHeaderTitle(resources.getString(R.string.work_activity)) }) {
        // Read once into a local so every branch below sees the same snapshot and the non-null
        // branch can smart-cast it.
        val all = lines
        when {
            // A load error replaces the list; a failed answer shows its notice above the loaded
            // lines. The !! is needed because a delegated state var cannot be
            // smart-cast.
            error != null && all == null -> WorkErrorNotice(error!!)
            all == null -> WorkPlaceholderRows()
            else -> {
                error?.let { WorkErrorNotice(it) }
                // Looked up by message id for each shown line below.
                val answers = CardLines.answers(all)
                val shown = CardLines.shown(all)
                if (shown.isEmpty()) {
                    WorkNote(resources.getString(R.string.work_nothing_said))
                }
                for ((index, wire) in shown.withIndex()) {
                    // A divider goes only between lines, so three lines get two dividers.
                    if (index > 0) WorkDivider()
                    // Withdrawn questions stay visible as a tombstone; their button must not
                    // invite an answer they can never reach.
                    val withdrawn = wire.isWithdrawn()
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Falls back to the sender's email when no name is set.
                        Text(
                            "${wire.senderName ?: wire.senderEmail} \u00b7 ${WorkFormat.dateTime(wire.sentAt)}",
                            color = colors.secondary,
                            style = StarlingsType.caption,
                        )
                        SelectionContainer {
                            Text(
                                text = if (withdrawn) resources.getString(R.string.work_withdrawn_line) else wire.text!!,
                                color = if (wire.type == ThreadMessageType.EVENT) colors.secondary else colors.primary,
                                style = StarlingsType.subheadline,
                            )
                        }
                        val question = wire.question
                        // A withdrawn question shows neither its recorded answer nor any buttons.
                        if (question != null && !withdrawn) {
                            val answer = answers[wire.id]
                            // An existing answer wins over the buttons, so an answered
                            // single-select question offers no second choice.
                            if (answer != null) {
                                Text(
                                    text = resources.getString(
                                        R.string.work_answered_options,
                                        answer.optionLabels.joinToString(", "),
                                    ),
                                    color = colors.secondary,
                                    style = StarlingsType.footnote,
                                )
                            } else if (question.mode == ThreadQuestionMode.SINGLE) {
                                for (option in question.options) {
                                    // Each option gets one compact row, and every row of the same
                                    // question is disabled together while its answer is in flight.
                                    WorkActionRow(
                                        label = option.label,
                                        onClick = { answer(wire, option.id) },
                                        enabled = wire.id !in answering.value,
                                        compact = true,
                                    )
                                }
                            } else {
                                // Other question modes are answered in the conversation itself.
                                Text(
                                    text = resources.getString(R.string.work_answer_in_talk),
                                    color = colors.secondary,
                                    style = StarlingsType.footnote,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
