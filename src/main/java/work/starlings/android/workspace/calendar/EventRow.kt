/*
 * Draws one event group as a full-width, clickable panel row. A narrow column of colour bars, one
 * per calendar colour, sits beside two text lines: the title, and the time range joined with the
 * location. Fading comes from CalendarChrome.fade as in EventBlock. compact shrinks both the
 * vertical padding and the height of each bar.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import work.starlings.android.CalGroup
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/** One event group in the List view or under the month grid: colour bar, title, time and place. */
@Composable
fun EventRow(
    group: CalGroup,
    colors: List<Long>,
    now: Long,
    zone: ZoneId,
    compact: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val event = group.event
    val context = LocalContext.current
    Row(
        modifier
            .fillMaxWidth()
            .alpha(CalendarChrome.fade(event, now))
            .background(Starlings.colors.panel, RoundedCornerShape(CalendarChrome.cornerRadius))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = if (compact) 6.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.width(4.dp)) {
            colors.ifEmpty { listOf(0xFF888888L) }.forEach {
                // The bars stack vertically, so each extra colour makes the column 18dp taller
                // when compact or 34dp taller otherwise.
                Column(Modifier.width(4.dp).height(if (compact) 18.dp else 34.dp).background(CalendarChrome.color(it))) {}
            }
        }
        // weight(1f) gives the text the remaining width, which is what lets the single-line
        // ellipsis apply.
        Column(Modifier.weight(1f)) {
            Text(
                CalendarChrome.title(context, event),
                color = Starlings.colors.primary,
                style = StarlingsType.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // listOfNotNull drops a null time range, and ifEmpty turns an empty location into
            // null. With no location the line is just the time; with neither it is an empty
            // string.
            Text(
                listOfNotNull(CalendarChrome.timeRange(context, event, zone), event.location.ifEmpty { null }).joinToString(" · "),
                color = Starlings.colors.secondary,
                style = StarlingsType.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
