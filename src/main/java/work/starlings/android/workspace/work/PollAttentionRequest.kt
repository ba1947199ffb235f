package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.contracts.AttentionRequest
import work.starlings.contracts.AttentionState

// Polls the attention request every four seconds, skipping rounds while a
// submit is in flight. Once the request leaves the open state, the store is
// told that the question was resolved, once per revision.
internal suspend fun pollAttentionRequest(
    store: WorkStore,
    initial: AttentionRequest,
    draft: MutableState<QuestionDraft>,
    error: MutableState<String?>,
    reported: MutableState<Long?>,
) {
    while (true) {
        // Skipping rounds while a submit is busy keeps a poll result from overwriting the draft
        // mid-submit.
        if (!draft.value.busy) {
            try {
                val refreshed: AttentionRequest =
                    store.client.call(WorkExtraRoutes.attentionRequest(initial.id))
                draft.value = draft.value.adopt(refreshed).copy(fresh = true)
                error.value = null
            } catch (cause: Exception) {
                // Cancellation is rethrown so the loop stops when the calling scope ends instead
                // of polling forever.
                if (cause is CancellationException) throw cause
                draft.value = draft.value.copy(fresh = false)
                error.value = workMessage(cause)
            }
            if (draft.value.request.state != AttentionState.OPEN) {
                // Keying on revision reports each resolved revision once, yet reports again if a
                // new revision resolves.
                if (reported.value != draft.value.request.revision) {
                    reported.value = draft.value.request.revision
                    store.questionResolved()
                }
            }
        }
        delay(QUESTION_POLL_MS)
    }
}
