/*
 * Draws one fixed-size day card in a horizontal agenda strip, picked by list index. The card
 * merges the user's timed events and the published layer items that fall on that day in the given
 * zone, orders them by start time and shows at most five. When there are none, it shows an
 * open-day note instead. Tapping the card reports its date through the pick callback, and the card
 * is highlighted when its date equals the chosen one.
 */
package work.starlings.android.workspace.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import work.starlings.android.CalEvent
import work.starlings.android.CalendarDates
import work.starlings.android.R
import work.starlings.android.ui.StarlingsPalette
import work.starlings.android.ui.StarlingsRadius
import work.starlings.android.ui.StarlingsType

/**
 * Holds everything a card needs, so the lazy list can call one instance for every index; selection
 * is decided by date equality against chosen.
 */
internal class AgendaStripItemContent(
    private val items: List<LocalDate>,
    private val chosen: LocalDate,
    private val events: List<CalEvent>,
    private val published: List<CalendarLayerItem>,
    private val c: StarlingsPalette,
    private val onPick: (LocalDate) -> Unit,
    private val zone: ZoneId,
) {
    /**
     * Builds the card for items[index]; an index outside items throws, so callers must pass
     * indices within the list size.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val date = items[index]
        val isSelected = date == chosen
        val shape = RoundedCornerShape(StarlingsRadius.control)
        // Keeps only timed events whose start falls on this date in zone; all-day events are
        // dropped here, unlike published items below.
        val rows = events
            .filter { !it.allDay && CalendarDates.day(it.start, zone) == date }
            .sortedWith(EventStartComparator())
        // Keeps published items on this date whether they are all-day or timed.
        val publishedRows =
            published.filter { item -> CalendarDates.day(item.start, zone) == date }
        // This long form serves only as the accessible label, while the visible texts use the
        // shorter weekday and month-day patterns.
        val subtitle = CalendarChrome.date(date, "EEEEMMMMd")
        // The fixed width and height keep every card in the strip the same size, however many
        // entries it lists.
        Column(
            modifier = Modifier
                .width(132.dp)
                .height(205.dp)
                .background(if (isSelected) c.selected else c.elevated, shape)
                .border(1.dp, if (isSelected) c.secondary.copy(alpha = 0.55f) else c.border, shape)
                .clickable(role = Role.Button) { onPick(date) }
                .clearAndSetSemantics {
                    // Clearing child semantics makes a screen reader announce the whole card as
                    // one full date with its selected state, instead of the separate weekday, date
                    // and entry texts.
                    contentDescription = subtitle
                    selected = isSelected
                }
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                CalendarChrome.date(date, "EEE"),
                style = StarlingsType.caption.copy(fontWeight = FontWeight.Bold),
                color = c.primary,
            )
            Text(
                CalendarChrome.date(date, "MMMd"),
                style = StarlingsType.headline,
                color = c.primary,
            )
            HorizontalDivider(thickness = 1.dp, color = c.border)
            // The open-day note needs both lists empty; a single published item is enough to fill
            // the card.
            if (rows.isEmpty() && publishedRows.isEmpty()) {
                Text(
                    stringResource(R.string.cal_open_day),
                    style = StarlingsType.caption,
                    color = c.secondary,
                )
            } else {
                // Events and published items are merged into title, start and published triples. A
                // published all-day item gets a null start, so it sorts at the day's first
                // millisecond and shows no time line. Events without a shown title fall back to
                // the new-event string. The stable sort keeps events ahead of published items at
                // equal starts, and entries past the fifth are not shown. For example, timed
                // events at 9:00 and 13:00 plus one all-day published item list as the all-day
                // item, then 9:00, then 13:00.
                val context = LocalContext.current
                (
                    rows.map { event ->
                        Triple(event.shownTitle ?: context.getString(R.string.cal_new_event), event.start, false)
                    } +
                        publishedRows.map { item ->
                            Triple(
                                CalendarLayerChrome.displayTitle(context, item),
                                item.start.takeIf { !item.allDay },
                                true,
                            )
                        }
                    )
                    // All-day rows (no start) sort at the start of the day.
                    .sortedBy { (_, start, _) -> start ?: date.atStartOfDay(zone).toInstant().toEpochMilli() }
                    .take(5)
                    .forEach { (title, start, isPublished) ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .background(
                                    if (isPublished) c.panel else c.canvas,
                                    RoundedCornerShape(StarlingsRadius.field),
                                )
                                .then(
                                    if (isPublished) {
                                        // Published entries get a panel background, a tinted
                                        // border and a globe icon, so they stand apart from the
                                        // user's own events on canvas.
                                        Modifier.border(1.dp, c.secondary.copy(alpha = 0.5f), RoundedCornerShape(StarlingsRadius.field))
                                    } else {
                                        Modifier
                                    },
                                )
                                .padding(7.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                                if (isPublished) {
                                    Icon(
                                        Icons.Outlined.Public,
                                        contentDescription = null,
                                        modifier = Modifier.size(11.dp),
                                        tint = c.primary,
                                    )
                                }
                                Text(
                                    title,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    style = StarlingsType.caption.copy(fontWeight = FontWeight.Medium),
                                    color = c.primary,
                                )
                            }
                            // A null start marks a published all-day item, which shows only its
                            // title.
                            if (start != null) {
                                Text(
                                    CalendarChrome.time(start, zone),
                                    style = StarlingsType.caption2,
                                    color = c.secondary,
                                )
                            }
                        }
                    }
            }
        }
    }
}

/**
 * Orders events by ascending start; because sortedWith is stable, events with equal starts keep
 * their input order.
 */
private class EventStartComparator : Comparator<CalEvent> {
    override fun compare(a: CalEvent, b: CalEvent): Int = a.start.compareTo(b.start)
}
