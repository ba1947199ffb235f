package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import work.starlings.android.R
import work.starlings.android.ui.WorkNote
import work.starlings.contracts.AttentionOption
import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.AttentionResolveInputAction
import work.starlings.contracts.AttentionState

/**
 * Names the recipient email the request is waiting on.
 */
@Composable
private fun ColumnScope.QuestionSheetWaitingNote(
    resources: Resources,
    request: AttentionRequest,
) = WorkNote(resources.getString(R.string.work_waiting_on, request.recipientEmail))

// Toggles the picked option and, when asked to, submits the answer right away.
private fun questionOptionClick(
    option: AttentionOption,
    enabled: Boolean,
    selection: MutableState<QuestionDraft>,
    answerText: String,
    scope: CoroutineScope,
    submitting: MutableState<String>,
    store: WorkStore,
    request: AttentionRequest,
) {
    // The draft is toggled before any submit, so the selection passed to resolveQuestion already
    // includes this click. Clicking the same option twice removes it again.
    setQuestionDraft(selection, currentQuestionDraft(selection).toggle(option.id))
    // When enabled is false the click only changes the draft and nothing is submitted. The answer
    // text is passed as it was when the click arrived.
    if (enabled) resolveQuestion(answerText, scope, selection, submitting, store, request, AttentionResolveInputAction.ANSWER)
}

// Unknown states fall back to their raw value.
private fun terminalLabel(r: Resources, state: AttentionState) = when (state) {
    AttentionState.ANSWERED -> r.getString(R.string.work_answered)
    AttentionState.DISMISSED -> r.getString(R.string.work_dismissed)
    AttentionState.WITHDRAWN -> r.getString(R.string.work_withdrawn)
    AttentionState.DEFAULTED -> r.getString(R.string.work_default_applied)
    else -> state.value
}

private fun setDecisionText(target: MutableState<String>, value: String) { target.value = value }
internal fun setQuestionDraft(target: MutableState<QuestionDraft>, value: QuestionDraft) { target.value = value }
internal fun setQuestionText(target: MutableState<String>, value: String) { target.value = value }
internal fun setQuestionLong(target: MutableState<Long?>, value: Long?) { target.value = value }
