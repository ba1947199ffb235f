
/*
 * Renders today's agenda as a Glance home-screen widget in medium and large sizes. It uses the
 * same tick and agenda loading as the next-meeting widget, builds the plan for that time and takes
 * today's meetings from it. The widget's height picks how many rows are listed, and the header
 * shows how many more there are. Tapping the panel opens the calendar path and tapping a row opens
 * that meeting. An empty day shows the closed-day text instead.
 */
package work.starlings.android.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import work.starlings.android.R
import work.starlings.android.Upcoming
import work.starlings.android.workspace.home.HomeClock
import work.starlings.android.workspace.home.HomeText

/** Home-screen widget showing today's agenda, in medium and large sizes. */
class TodayAgendaWidget : GlanceAppWidget() {

    /**
     * Both sizes are 250dp wide and differ only in height, so the height test in
     * TodayAgendaContent decides the row count. A 110dp-high widget lists 3 rows and a 250dp-high
     * one lists 8.
     */
    override val sizeMode = SizeMode.Responsive(setOf(MEDIUM, LARGE))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { TodayAgendaContent() }
    }

    companion object {
        val MEDIUM = DpSize(250.dp, 110.dp)
        val LARGE = DpSize(250.dp, 250.dp)
    }
}

@Composable
internal fun TodayAgendaContent() {
    val context = LocalContext.current
    val now = rememberWidgetNow()
    val file = rememberAgenda(now)
    val plan = WidgetAgenda.plan(file, now)
    val meetings = WidgetAgenda.today(plan, file)
    // Taller widgets list more rows.
    val visible = if (LocalSize.current.height >= TodayAgendaWidget.LARGE.height) 8 else 3

    Column(
        modifier = GlanceModifier
            .widgetPanel()
            .clickable(WidgetDoors.path(context, "/calendar")),
    ) {
        WidgetHeader(R.drawable.widget_ic_calendar, context.getString(R.string.widget_today)) {
            // The count covers only meetings beyond the visible rows. With 11 meetings, the large
            // size shows 8 and passes 3, while the medium size shows 3 and passes 8.
            if (meetings.size > visible) {
                Text(
                    text = context.getString(R.string.widget_more, meetings.size - visible),
                    style = ink(WidgetInk.secondary, WidgetType.caption2),
                    maxLines = 1,
                )
            }
        }

        Spacer(GlanceModifier.height(6.dp))

        if (meetings.isEmpty()) {
            // The weighted spacer pushes the closed-day text to the bottom of the panel.
            Spacer(GlanceModifier.defaultWeight())
            Text(
                text = HomeText.closedDay(context, plan),
                style = ink(WidgetInk.secondary, WidgetType.subheadline),
                maxLines = 2,
            )
        } else {
            for (meeting in meetings.take(visible)) {
                AgendaRow(context, meeting, now)
            }
        }
    }
}

@Composable
private fun AgendaRow(context: Context, meeting: WidgetMeeting, now: Long) {
    // A meeting that has started gets an accent glyph and a bold title, so the current meeting
    // stands out in the list.
    val live = WidgetAgenda.hasStarted(meeting, now)
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clickable(WidgetDoors.open(context, meeting)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph(meetingGlyph(meeting.isVideo), if (live) WidgetInk.accent else WidgetInk.secondary)
        Spacer(GlanceModifier.width(8.dp))
        Text(
            text = meeting.title,
            modifier = GlanceModifier.defaultWeight(),
            style = ink(WidgetInk.primary, WidgetType.subheadline, if (live) FontWeight.Bold else FontWeight.Normal),
            maxLines = 1,
        )
        Spacer(GlanceModifier.width(4.dp))
        // All-day meetings show a label instead of a time. A start that fails to parse yields an
        // empty string, so the row still renders.
        Text(
            text = if (meeting.allDay) context.getString(R.string.widget_all_day)
                   else Upcoming.parse(meeting.start)?.let { HomeClock.time(it) } ?: "",
            style = ink(WidgetInk.secondary, WidgetType.caption),
            maxLines = 1,
        )
    }
}
