package work.starlings.android.workspace.docs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.PlainButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

// Lays out a comment thread: its quoted passage, its replies and the reply,
// resolve and reopen controls.
@Composable
private fun ThreadView(
    thread: DocsThread,
    onReply: suspend (String) -> Unit,
    onStatus: (String) -> Unit,
) {
    val colors = Starlings.colors
    // Keyed on the thread id so an open reply composer closes when this slot shows a different
    // thread.
    var replying by remember(thread.id) { mutableStateOf(false) }
    // The flag is nullable, so a missing value counts as not orphaned.
    val orphaned = thread.root.orphaned == true
    // Resolved threads are drawn at 70% opacity.
    Column(
        Modifier
            .fillMaxWidth()
            .alpha(if (thread.isOpen) 1f else 0.7f)
            .background(colors.panel, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The quote row is skipped when there is no anchor, no quote or an empty quote.
        thread.root.anchor?.quote?.takeIf { it.isNotEmpty() }?.let { quote ->
            Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                // The accent bar tying the thread to the text it points at.
                val barColor = if (orphaned) {
                    colors.secondary.copy(alpha = 0.3f)
                } else {
                    colors.accent
                }
                // fillMaxHeight takes the height the row measures with IntrinsicSize.Min, so the
                // bar matches the quote, up to three lines.
                Box(
                    Modifier
                        .width(2.dp)
                        .fillMaxHeight()
                        .background(barColor),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    quote,
                    color = colors.secondary,
                    maxLines = 3,
                    style = StarlingsType.footnote.copy(
                        textDecoration = if (orphaned) TextDecoration.LineThrough else null,
                    ),
                )
            }
        }
        // The passage-gone note shows even when there is no quote to strike through.
        if (orphaned) {
            Text(
                stringResource(R.string.docs_passage_gone),
                color = colors.secondary,
                style = StarlingsType.caption,
            )
        }
        CommentView(thread.root)
        thread.replies.forEach { CommentView(it, Modifier.padding(start = 12.dp)) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The Reply button hides while composing, so a thread has at most one composer.
            if (!replying) {
                PlainButton(
                    stringResource(R.string.docs_reply),
                    onClick = { replying = true },
                    tint = colors.accentMark,
                )
            }
            if (thread.isOpen) {
                // Remembering the lambda per onStatus keeps the same click handler across
                // recompositions.
                PlainButton(
                    stringResource(R.string.docs_resolve),
                    onClick = remember(onStatus) { { onStatus("resolved") } },
                    tint = colors.accentMark,
                )
            } else {
                PlainButton(
                    stringResource(R.string.docs_reopen),
                    onClick = remember(onStatus) { { onStatus("open") } },
                    tint = colors.accentMark,
                )
            }
        }
        if (replying) {
            Composer(
                stringResource(R.string.docs_reply_placeholder),
                stringResource(R.string.docs_reply_submit),
                {
                    // The composer closes only after onReply returns, so if the send throws it
                    // stays open with its text.
                    onReply(it)
                    replying = false
                },
                { replying = false },
            )
        }
    }
}
