package work.starlings.android.workspace.team

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.keep.KeepAccess
import work.starlings.contracts.ThreadMessageWire

@Composable
private fun TranscriptRowContent(
    row: TranscriptRow,
    store: ThreadStore,
    scope: CoroutineScope,
    keep: KeepAccess,
    onApproveRelease: (ThreadMessageWire) -> Unit,
) {
    // Only message rows belong here; any other TranscriptRow subtype throws ClassCastException at
    // this cast.
    val message = (row as TranscriptRow.Message).message
    // A message may carry both a question and a release request; each gets its own card, and
    // withdrawn messages show neither.
    message.question?.let { question ->
        if (!isWithdrawn(message)) {
            // Uses the short name whenever the full sender name is null.
            val senderLabel = message.senderName ?: message.senderShortName
            QuestionCard(
                question = question,
                senderLabel = senderLabel,
                answer = QuestionSelection.answer(message.id, store.messages),
                selected = store.questionSelections[message.id].orEmpty(),
                submitting = message.id in store.submittingQuestionIds,
                submitError = store.questionErrors[message.id],
                onSelect = { option, multi ->
                    store.selectQuestionOption(message, option, multi)
                },
                onAnswer = { scope.launch { store.answerQuestion(message) } },
            )
        }
    }
    message.releaseRequest?.let { release ->
        if (!isWithdrawn(message)) {
            ReleaseRequestCard(
                request = release,
                state = message.releaseState,
                senderLabel = message.senderName ?: message.senderShortName,
                busy = message.id in store.releaseBusyIds,
                error = store.releaseErrors[message.id],
                onApprove =
                    if (keep.isAvailable) {
                        { onApproveRelease(message) }
                    } else {
                        // Without keep access both actions become null callbacks, since ending a
                        // release needs keep.session.
                        null
                    },
                onEnd =
                    if (keep.isAvailable) {
                        { scope.launch { store.endRelease(message, keep.session) } }
                    } else {
                        null
                    },
            )
        }
    }
}
