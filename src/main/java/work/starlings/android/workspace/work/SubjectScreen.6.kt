package work.starlings.android.workspace.work

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import work.starlings.android.R
import work.starlings.android.ui.BorderedButton
import work.starlings.android.ui.FilledButton
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType
import work.starlings.contracts.CrmTaskWire

/**
 * Lists one proposed task with decline and accept buttons; the caller's callbacks decide what each
 * press does.
 */
@Composable
private fun ProposedTaskRow(wire: CrmTaskWire, onAccept: () -> Unit, onDecline: () -> Unit) {
    val res = LocalContext.current.resources
    val colors = Starlings.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // RoundedCornerShape(50) means 50 percent corners, which gives the badge a pill shape
            // at any text width.
            Text(
                text = res.getString(R.string.work_proposed_badge),
                modifier = Modifier
                    .background(colors.accent.copy(alpha = 0.18f), RoundedCornerShape(50))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = colors.primary,
                style = StarlingsType.caption2.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(wire.title, color = colors.primary, style = StarlingsType.body.copy(fontWeight = FontWeight.Medium))
        }
        // Null or empty notes add no child, so the column's 8.dp spacing leaves no blank gap; any
        // other notes are cut to three lines.
        wire.notes?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = colors.secondary, maxLines = 3, style = StarlingsType.caption)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The due label appears only when TaskDates.parse returns a value; on null the row
            // holds just the spacer and buttons.
            TaskDates.parse(wire.dueDate)?.let {
                Text(res.getString(R.string.work_due_on, WorkFormat.day(it)), color = colors.secondary, style = StarlingsType.caption)
            }
            // The spacer takes all leftover width, so the buttons stay at the row's end even when
            // no due label is shown.
            Spacer(Modifier.weight(1f))
            BorderedButton(text = res.getString(R.string.work_decline), onClick = onDecline, compact = true)
            FilledButton(text = res.getString(R.string.work_accept), onClick = onAccept, compact = true)
        }
    }
}
