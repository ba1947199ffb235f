package work.starlings.android.workspace.work

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.WorkSheet
import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.AttentionResolveInput
import work.starlings.contracts.AttentionResolveInputAction
import work.starlings.contracts.AttentionState
import work.starlings.contracts.DecisionAskLinksItem
import work.starlings.contracts.DecisionAskOption

/** Opens the link in a viewer; a failure to start the activity is ignored. */
private fun openDecisionLink(context: Context, item: DecisionAskLinksItem) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url))) }
}

/** Hands the chosen option and the trimmed note (null when blank) to [onAnswer], then closes the sheet. */
private fun submitDecision(
    text: MutableState<String>,
    onAnswer: (DecisionAskOption, String?) -> Unit,
    onDismiss: () -> Unit,
    choice: DecisionAskOption,
) {
    val value = text.value.trim()
    // A note of only spaces is sent as null, not as an empty string.
    onAnswer(choice, value.ifEmpty { null })
    onDismiss()
}

/**
 * Sheet for answering or abandoning a `question` inbox item. Closing is ignored while a
 * resolve is in flight.
 */
@Composable
fun QuestionSheet(store: WorkStore, initial: AttentionRequest, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val resources = context.resources
    val colors = Starlings.colors
    val scope = rememberCoroutineScope()
    // Keyed on the request id, so a different request starts a fresh draft while recompositions of
    // the same one keep it.
    val draft = remember(initial.id) { mutableStateOf(QuestionDraft(initial)) }
    val error = remember { mutableStateOf<String?>(null) }
    val reported = remember { mutableStateOf<Long?>(null) }
    val selfEmail = store.selfEmail

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The collector runs only while the screen is at least STARTED and restarts on return; a new
    // request id cancels it.
    LaunchedEffect(initial.id) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            questionCollector(store, initial, draft, error, reported)
        }
    }

    val shown = draft.value.request
    WorkSheet(
        title = stringResource(R.string.work_question),
        close = stringResource(R.string.work_close),
        onClose = remember(onDismiss, draft) { { if (!draft.value.busy) onDismiss() } },
    ) {
        val from = selfEmail
        // A locked request shows nothing below the title.
        if (questionLocked(from, shown) != null) return@WorkSheet
        val write = shown.write
        val effectiveProse = effectiveProse(draft.value.prose, write)

        Text(
            text = createActorLine(resources, from, store.workspace?.members.orEmpty()),
            color = colors.textMuted,
            fontSize = 13.sp,
        )
        WriteDraftFields(
            draft = draft,
            write = write,
            locked = false,
            colors = colors,
            resources = resources,
        )
        Spacer(Modifier.height(14.dp))

        QuestionAnswerList(
            shown = shown,
            effectiveProse = effectiveProse,
            draft = draft,
            store = store,
            request = initial,
            resources = resources,
            colors = colors,
            scope = scope,
            error = error,
        )

        // Abandon or give up: explicit and secondary, never the default.
        TextButton(
            enabled = !draft.value.busy && effectiveProse.isNotEmpty(),
            onClick = {
                resolveQuestion(
                    effectiveProse, scope, draft, error, store, initial,
                    AttentionResolveInputAction.ABANDON,
                )
            },
        ) {
            Text(
                text = stringResource(R.string.work_question_abandon),
                color = Starlings.colors.textMuted,
                fontSize = 13.sp,
            )
        }

        QuestionFootnotes(shown = shown, selfEmail = selfEmail, store = store, resources = resources, colors = colors)

        QuestionError(error = error, colors = colors)
    }
}

private fun readError(state: MutableState<String?>): String? = state.value

internal fun readReported(state: MutableState<Long?>): Long? = state.value

private fun resolveQuestion(
    shown: String,
    scope: CoroutineScope,
    draft: MutableState<QuestionDraft>,
    error: MutableState<String?>,
    store: WorkStore,
    request: AttentionRequest,
    action: AttentionResolveInputAction,
) {
    // Drops the click when the draft cannot answer with this prose.
    if (!draft.value.canAnswer(shown)) return
    val choice = draft.value.chosen
    // An answer needs at least one chosen option; abandon sends an empty choice list.
    if (action == AttentionResolveInputAction.ANSWER && choice.isEmpty()) return
    // Set before launching so the buttons disable and closing is blocked until the call finishes.
    draft.value = draft.value.copy(busy = true)
    error.value = null
    scope.launch {
        try {
            val r = store.client.call(
                WorkExtraRoutes.resolveAttention(
                    request.id,
                    AttentionResolveInput(
                        action,
                        if (action == AttentionResolveInputAction.ANSWER) choice else emptyList(),
                    ),
                ),
            )
            draft.value = draft.value.adopt(r.request)
        } catch (e: Exception) {
            // Rethrown so cancellation of the composition's scope is not reported as an error.
            if (e is CancellationException) throw e
            error.value = workMessage(e)
        }
        // Cleared after both success and a reported failure.
        draft.value = draft.value.copy(busy = false)
        // The store is told only once the request has left OPEN; after a failure the request is
        // unchanged.
        if (draft.value.request.state != AttentionState.OPEN) {
            store.questionResolved()
        }
    }
}
