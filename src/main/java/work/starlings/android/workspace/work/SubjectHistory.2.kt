/*
 * Shows a subject's history as a Compose pane whose data lives in a shared SubjectHistoryState.
 * The pane loads that state whenever its context or client changes and frames the content in
 * WorkPane, optionally reporting the interaction count to the caller. Any load error appears as a
 * notice with a retry action above the list body. The body then picks one of four views: a loading
 * message, an empty message, a standalone list of interactions with a position header, or a merged
 * timeline of interactions and events.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CallMerge
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Commit
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.ui.WorkErrorNotice
import work.starlings.android.ui.WorkHeaderTitle
import work.starlings.android.ui.WorkMark
import work.starlings.android.ui.WorkMeta
import work.starlings.android.ui.WorkRow
import work.starlings.contracts.CrmInteraction
import work.starlings.contracts.CrmInteractionType
import work.starlings.contracts.ThreadMessageRefKind
import work.starlings.contracts.ThreadMessageWire

/** ──────────────────────────────── the pane ──────────────────────────────── */

/** A compact timeline of a subject's interactions and imported chat events. */
@Composable
fun SubjectHistoryPane(
    context: OmniProjectContext,
    client: WorkClient,
    state: SubjectHistoryState,
    onOpen: (CrmInteraction) -> Unit,
    modifier: Modifier = Modifier,
    showEmailActions: Boolean = true,
    standalone: Boolean = true,
    paneSummary: ((count: Int, summary: @Composable () -> Unit) -> Unit)? = null
) {
    // Keyed on context and client, so Compose cancels a running load and starts a new one when
    // either changes.
    LaunchedEffect(context, client) { state.load(context, client) }
    // Only a standalone pane claims the back gesture; embedded panes leave back handling to their
    // host.
    if (standalone) { BackHandler(onBack = { context.subject = null }) }
    val scope = rememberCoroutineScope()

    WorkPane(modifier = modifier, standalone = standalone, title = context.title, summary = {
        paneSummary?.invoke(state.interactions.size) { WorkMeta(WorkFormat.plural(state.interactions.size, "interaction")) }
    }) {
        val error = state.error
        // The notice is drawn before the body, so an error and a non-empty list can show together.
        if (error != null) subjectHistoryErrorBlock(error, state, scope)
        subjectHistoryListBody(context, client, state, onOpen, showEmailActions, standalone, paneSummary)
    }
}

@Composable
private fun subjectHistoryErrorBlock(error: String, state: SubjectHistoryState, scope: CoroutineScope) {
    val resources: Resources = LocalContext.current.resources
    WorkErrorNotice(
        message = error,
        retryLabel = resources.getString(R.string.work_retry),
        onRetry = remember(scope, state) { { scope.launch { state.load() } } }
    )
}

@Composable
private fun subjectHistoryListBody(
    context: OmniProjectContext,
    client: WorkClient,
    state: SubjectHistoryState,
    onOpen: (CrmInteraction) -> Unit,
    showEmailActions: Boolean,
    standalone: Boolean,
    paneSummary: ((count: Int, summary: @Composable () -> Unit) -> Unit)?,
) {
    val resources = LocalContext.current.resources
    // Order matters: loading wins even when an error is set, and an empty timeline shows the empty
    // message only when there is no error.
    when {
        state.isLoading -> {
            WorkListState { WorkLoadingMessage(stringResource(R.string.work_subject_loading)) }
        }
        state.timeline.isEmpty() && state.error == null -> {
            WorkListState { WorkEmptyState(stringResource(R.string.work_subject_empty)) }
        }
        state.timeline.isEmpty() -> {
            // Nothing to list; the error notice above stays visible on its own.
        }
        standalone -> {
            // Adds one to selectedIndex, so a selectedIndex of 0 with 5 interactions is formatted
            // as 1 and 5.
            val index = state.selectedIndex + 1
            WorkListHeader(title = { subjectHistoryCountTitle(resources, index, state) }) {
                IconButton(onClick = { context.subject = null }) { WorkCloseIcon() }
            }
            // This view lists only interactions, although the empty check above tests the
            // timeline.
            LazyColumn { items(state.interactions) { interaction -> InteractionRow(resources, interaction) { onOpen(interaction) } } }
        }
        else -> {
            // The merged timeline is rebuilt only when the interactions or events lists change,
            // not on every recomposition.
            val timeline = remember(state.interactions, state.events) { HistoryTimeline.build(state.interactions, state.events) }
            val onOpenEntry = remember(onOpen) {
                { entry: HistoryTimeline.Entry -> onOpen((entry as HistoryTimeline.Entry.Interaction).interaction) }
            }
            LazyColumn {
                // Keys by entry id so rows keep their state when entries move; Compose rejects
                // duplicate keys, so ids must be unique within the timeline.
                items(timeline, key = HistoryTimeline.Entry::id) { entry ->
                    WorkChatEntry(entry, onOpenEntry) { EventRow(it) }
                }
            }
        }
    }
}

/**
 * Formats the header with the displayed position and the total interaction count.
 */
@Composable private fun subjectHistoryCountTitle(resources: Resources, index: Int, state: SubjectHistoryState) {
    WorkHeaderTitle(resources.getString(R.string.work_ix_n_of_n, index, state.interactions.size))
}
