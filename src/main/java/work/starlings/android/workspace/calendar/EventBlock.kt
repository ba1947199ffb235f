/*
 * Draws one event group as a clipped row that can be clickable: one stripe per calendar colour,
 * followed by a text column. The first colour tints the fill, at an alpha CalendarChrome chooses
 * from the user's response. The whole block's alpha comes from CalendarChrome.fade measured
 * against now. The children's semantics are replaced by one spoken description, so accessibility
 * services read the block as a single item.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import work.starlings.android.CalGroup
import work.starlings.android.CalendarTile
import work.starlings.android.ui.Starlings
import work.starlings.android.ui.StarlingsType

/**
 * One event group as a block in the grid, the all-day band or a month cell: a stripe per calendar
 * colour, a tinted fill that follows the RSVP, the title, and (when [tileRows] fits and the block
 * is not [compact]) the time. Demoted and past events fade.
 */
@Composable
fun EventBlock(
    group: CalGroup,
    colors: List<Long>,
    now: Long,
    zone: ZoneId,
    compact: Boolean,
    modifier: Modifier = Modifier,
    tileRows: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    val event = group.event
    val context = LocalContext.current
    // Uses the same fallback colour as the stripes below, so an empty colour list still gives a
    // matching tint and stripe.
    val tint = CalendarChrome.color(colors.firstOrNull() ?: 0xFF888888L)
    val spoken = CalendarChrome.describe(context, event, null, zone)
    // Compact blocks use fixed 3dp corners in place of the shared corner radius.
    val shape = RoundedCornerShape(if (compact) 3.dp else CalendarChrome.cornerRadius)
    Row(
        modifier
            .alpha(CalendarChrome.fade(event, now))
            .clip(shape)
            .background(tint.copy(alpha = CalendarChrome.fillAlpha(event.myResponse)))
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .clearAndSetSemantics {
                contentDescription = spoken
                // The button role is added only when onClick is given, matching the clickable
                // modifier above.
                if (onClick != null) role = Role.Button
            },
    ) {
        // One stripe is drawn per colour, so an event shown on two calendars gets two stripes side
        // by side.
        colors.ifEmpty { listOf(0xFF888888L) }.forEach {
            Column(Modifier.width(CalendarChrome.stripeWidth).fillMaxHeight().background(CalendarChrome.color(it))) {}
        }
        Column(Modifier.padding(horizontal = 4.dp, vertical = if (compact) 0.dp else 2.dp)) {
            // Compact blocks show the title on one line in a smaller style; others allow two
            // lines. Both truncate with an ellipsis.
            Text(
                text = CalendarChrome.title(context, event),
                color = Starlings.colors.primary,
                style = if (compact) StarlingsType.caption2 else StarlingsType.caption,
                maxLines = if (compact) 1 else 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The time line needs all three: the block is not compact, tileRows allows it, and the
            // event is not all-day. All-day events always show the title alone.
            if (!compact && tileRows && !event.allDay) {
                Text(
                    text = CalendarTile.timeLabel(event.start, event.end, event.startTimeZone, zone),
                    color = Starlings.colors.secondary,
                    style = StarlingsType.caption2,
                    maxLines = 1,
                )
            }
        }
    }
}
