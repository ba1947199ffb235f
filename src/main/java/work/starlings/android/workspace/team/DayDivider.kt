package work.starlings.android.workspace.team

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale
import work.starlings.android.R
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/** The rule above a day's first message, naming the day. */
@Composable
internal fun DayDivider(date: LocalDate, today: LocalDate) {
    val label = when (val day = ThreadTranscript.dayLabel(date, today)) {
        DayLabel.Today -> stringResource(R.string.thread_today)
        DayLabel.Yesterday -> stringResource(R.string.thread_yesterday)
        is DayLabel.Weekday -> day.date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())
        is DayLabel.Date -> DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(day.date)
    }
    LabeledRule(label, Starlings.colors.secondary)
}

/** The one-off mark above the first message that arrived since you last read. */
@Composable
internal fun UnreadDivider() = LabeledRule(stringResource(R.string.thread_new), Starlings.colors.accentMark)

@Composable
private fun LabeledRule(label: String, color: Color) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f), color = color.copy(alpha = 0.3f))
        Text(label, Modifier.padding(horizontal = 10.dp).semantics { heading() }, color, style = StarlingsType.caption)
        HorizontalDivider(Modifier.weight(1f), color = color.copy(alpha = 0.3f))
    }
}
