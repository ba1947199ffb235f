/*
 * ReleaseTray wraps a message as a transcript row and draws its attachments and link preview
 * unless it is withdrawn. It then hands the row to the private TranscriptRowContent, which reads
 * per-message selections, busy sets and errors from ThreadStore by message id. That function wires
 * each card's callbacks back to the store, launching suspending store calls in the scope it is
 * given. ReleaseRequestCard keeps no state of its own: it turns its arguments into fact lines, a
 * status line and at most one button. KeepAccess availability decides whether release actions are
 * offered at all.
 */
package work.starlings.android.workspace.team

import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.icu.text.MeasureFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.android.keep.KeepAccess
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.ThreadMessageWire
import work.starlings.contracts.ThreadReleaseRequest
import work.starlings.contracts.ThreadReleaseState

@Composable
private fun TranscriptRowContent(
    row: TranscriptRow,
    store: ThreadStore,
    scope: CoroutineScope,
    keep: KeepAccess,
    onApproveRelease: (ThreadMessageWire) -> Unit,
) {
    // The cast throws on any row that is not TranscriptRow.Message. ReleaseTray, the only caller
    // here, always builds a Message.
    val message = (row as TranscriptRow.Message).message
    // The question card needs both a question and a message that is not withdrawn. The release
    // card below uses the same withdrawal check.
    message.question?.let { question ->
        if (!message.isWithdrawn()) {
            val senderLabel = message.senderName ?: message.senderShortName
            // The answer, selections, submitting flag and error all come from the store keyed by
            // message id. A missing selection entry becomes empty through orEmpty.
            QuestionCard(
                question = question,
                askedBy = senderLabel,
                answer = QuestionSelection.answer(message.id, store.messages),
                selected = store.questionSelections[message.id].orEmpty(),
                submitting = message.id in store.submittingQuestionIds,
                error = store.questionErrors[message.id],
                onSelect = { option, multi ->
                    store.selectQuestionOption(message, option, multi)
                },
                onSubmit = { scope.launch { store.answerQuestion(message) } },
            )
        }
    }
    message.releaseRequest?.let { release ->
        if (!message.isWithdrawn()) {
            // Approve goes to the caller's onApproveRelease. End now launches store.endRelease
            // with the current Keep session. When Keep is unavailable, both callbacks are null, so
            // the card shows no buttons.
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

/**
 * What sits under a message's body and needs the thread: its files, its link's preview card,
 * and the question and release cards it carries.
 */
@Composable
internal fun ReleaseTray(
    message: ThreadMessageWire,
    store: ThreadStore,
    scope: CoroutineScope,
    keep: KeepAccess,
    onResolved: () -> Unit,
) {
    // A Message row is built here so the row-based helpers can take it, which means the cast in
    // TranscriptRowContent always succeeds on this path.
    val row = TranscriptRow.Message(message, false)
    // Withdrawn messages get no attachments or link preview. The cards check withdrawal
    // themselves, so nothing below the body is shown for them.
    if (!message.isWithdrawn()) {
        // A fresh TranscriptAttachment is built and invoked for each attachment. A null list draws
        // nothing.
        message.attachments.orEmpty().forEach { TranscriptAttachment(store)(it) }
        TranscriptMessageLink(row, store)()
    }
    // The trailing lambda ignores the message it receives, so approving from here only calls
    // onResolved.
    TranscriptRowContent(row, store, scope, keep) { onResolved() }
}

/**
 * An agent's request for a secret from Keep: what it asks for and why, then its state. Before
 * approval it offers Approve; while the release is live it offers End now.
 */
@Composable
internal fun ReleaseRequestCard(
    request: ThreadReleaseRequest,
    state: ThreadReleaseState?,
    senderLabel: String,
    busy: Boolean,
    error: String?,
    onApprove: (() -> Unit)?,
    onEnd: (() -> Unit)?,
) {
    val colors = Starlings.colors
    // The time is read once so that the status text and the isLive check compare against the same
    // instant.
    val now = System.currentTimeMillis()
    Column(
        Modifier.widthIn(max = 420.dp).fillMaxWidth()
            .background(colors.panel, RoundedCornerShape(StarlingsRadius.card))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(stringResource(R.string.keep_release_card), color = colors.primary, style = StarlingsType.subheadline.copy(fontWeight = FontWeight.SemiBold))
        // Pairs are never null, so every fact line stays even when its value is null. Only the
        // asked-for line can drop out, when askedFor returns null. askedForText keeps hours only
        // above zero, and keeps minutes when they are above zero or when hours are exactly zero.
        // So (2, 0) gives hours alone, (0, 45) gives minutes alone, and (0, 0) gives a zero-minute
        // measure.
        val facts = listOfNotNull(
            R.string.keep_release_agent to senderLabel,
            R.string.keep_release_vault to request.vault,
            R.string.keep_release_item to request.item,
            R.string.keep_release_task to request.task,
            R.string.keep_release_why to request.reason,
            ThreadReleaseCard.askedFor(request)?.let { R.string.keep_release_asked_for to askedForText(it) },
        )
        // Each line is the localized label, a colon and the raw value.
        facts.forEach { (label, value) ->
            Text(stringResource(label) + ": " + value, color = colors.secondary, style = StarlingsType.footnote)
        }
        ThreadReleaseCard.status(state, now)?.let { status ->
            Text(
                when (status) {
                    is ThreadReleaseCard.Status.ApprovedUntil -> stringResource(R.string.keep_release_approved_until, clock(status.untilMs))
                    is ThreadReleaseCard.Status.UsedUntil -> stringResource(R.string.keep_release_used_until, clock(status.untilMs))
                    is ThreadReleaseCard.Status.Used -> stringResource(R.string.keep_release_used)
                    is ThreadReleaseCard.Status.Expired -> stringResource(R.string.keep_release_expired)
                    is ThreadReleaseCard.Status.Ended -> stringResource(R.string.keep_release_ended_by, status.by)
                },
                color = colors.primary,
                style = StarlingsType.footnote,
            )
        }
        // Approve appears only before any state exists. End now appears only while isLive holds. A
        // null callback suppresses its button, and busy disables whichever button is shown.
        if (state == null && onApprove != null) {
            FilledButton(stringResource(R.string.keep_release_approve), onApprove, enabled = !busy)
        } else if (ThreadReleaseCard.isLive(state, now) && onEnd != null) {
            // While busy, the button swaps its label to the ending text and stays disabled until
            // busy clears.
            BorderedButton(stringResource(if (busy) R.string.keep_release_ending else R.string.keep_release_end_now), onEnd, enabled = !busy, destructive = true)
        }
        // Any error for this message shows last, under the button.
        error?.let { Text(it, color = colors.danger, style = StarlingsType.footnote) }
    }
}

/** "1 hr, 30 min" for the time a release was asked for, in the user's words. */
internal fun askedForText(time: Pair<Long, Long>): String =
    MeasureFormat.getInstance(Locale.getDefault(), MeasureFormat.FormatWidth.SHORT).formatMeasures(
        *listOfNotNull(
            time.first.takeIf { it > 0 }?.let { Measure(it, MeasureUnit.HOUR) },
            time.second.takeIf { it > 0 || time.first == 0L }?.let { Measure(it, MeasureUnit.MINUTE) },
        ).toTypedArray(),
    )
