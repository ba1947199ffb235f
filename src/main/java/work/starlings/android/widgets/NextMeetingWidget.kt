
/*
 * Renders the next-meeting home-screen widget with Glance in two responsive sizes. Each render
 * takes its time from the widget's Glance state under WIDGET_TICK, or from the system clock when
 * nothing is stored yet. It reloads the agenda from the store only when that time changes. The
 * agenda plan and its focus meeting, both computed once per render, then drive everything drawn.
 * At the medium width and up, a wide hero with a timer column is followed by one line per home
 * row. Below that width a compact hero shows the title, the clock line and the timer, and either
 * layout shows the closed-day block when there is no focus meeting.
 */
package work.starlings.android.widgets

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import work.starlings.android.MainActivity
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.UpcomingPlan
import work.starlings.android.workspace.home.HomeText

/** Home-screen widget showing the next meeting, in small and medium sizes. */
class NextMeetingWidget : GlanceAppWidget() {

    /**
     * With SMALL at 110dp and MEDIUM at 250dp wide, LocalSize reports one of these two sizes
     * rather than the host's exact size. So the width test in NextMeetingContent sees exactly 110
     * or 250, and only MEDIUM gets the wide layout.
     */
    override val sizeMode = SizeMode.Responsive(setOf(SMALL, MEDIUM))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Nothing is loaded here: the content reads the tick and the agenda during composition, so
        // a new tick in Glance state is enough to change what is drawn.
        provideContent { NextMeetingContent() }
    }

    companion object {
        /**
         * MEDIUM's width is also the threshold NextMeetingContent uses to choose the wide layout,
         * so changing it moves that cutoff too.
         */
        val SMALL = DpSize(110.dp, 110.dp)
        val MEDIUM = DpSize(250.dp, 110.dp)
    }
}

// Glance state key holding the time the widget renders for.
val WIDGET_TICK: Preferences.Key<Long> = longPreferencesKey("widget.tick")

// The stored widget time, or the current time when none is stored yet.
@Composable
internal fun rememberWidgetNow(): Long = currentState<Preferences>()[WIDGET_TICK] ?: System.currentTimeMillis()

// Loads the agenda for the app's account, reloaded whenever now changes.
@Composable
internal fun rememberAgenda(now: Long): WidgetAgendaFile? {
    val context = LocalContext.current
    // The cast requires the application object to be a StarlingsApp. Keying remember on now makes
    // a new tick reread the store, while recompositions at the same tick reuse the loaded file.
    return remember(now) { WidgetStore.agenda(context, (context.applicationContext as StarlingsApp).account) }
}

/**
 * The plan is built once from a single now and handed down, so the header label, hero timer and
 * row countdowns all describe the same instant.
 */
@Composable
internal fun NextMeetingContent() {
    val context = LocalContext.current
    val now = rememberWidgetNow()
    val file = rememberAgenda(now)
    val agenda = WidgetAgenda.plan(file, now)
    val glance = WidgetAgenda.focus(agenda, file)
    // Wide layout from the medium widget width up.
    val wide = LocalSize.current.width >= NextMeetingWidget.MEDIUM.width
    // Without a focus meeting, a tap launches MainActivity instead of a meeting door.
    val open = glance?.let { WidgetDoors.open(context, it) }
        ?: actionStartActivity(Intent(context, MainActivity::class.java))
    // Tapping the panel opens the focused meeting, or the app when there is none.
    Column(modifier = GlanceModifier.widgetPanel().clickable(open)) {
        if (wide) {
            // In the wide layout the home rows are still listed under the closed-day block when
            // there is no focus meeting.
            if (glance != null) WideHero(context, glance, agenda, now) else ClosedDay(context, agenda)
            for (row in WidgetAgenda.rows(agenda.homeRows, file)) {
                Spacer(GlanceModifier.height(6.dp))
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted title takes the space left after the time text, so a long title
                    // is cut to one line rather than pushing the time off the row.
                    Text(
                        text = row.title,
                        modifier = GlanceModifier.defaultWeight(),
                        style = ink(WidgetInk.primary, WidgetType.subheadline),
                        maxLines = 1,
                    )
                    Spacer(GlanceModifier.width(4.dp))
                    // Whether a row shows a countdown is decided from the same plan as the hero.
                    Text(
                        text = WidgetText.rowWhen(context, row, WidgetAgenda.showsCountdown(row, agenda), now),
                        style = ink(WidgetInk.secondary, WidgetType.caption),
                        maxLines = 1,
                    )
                }
            }
        } else if (glance != null) {
            SmallHero(context, glance, agenda, now)
        } else {
            ClosedDay(context, agenda)
        }
    }
}

// Shown when there is no meeting to focus on.
@Composable
private fun ClosedDay(context: Context, agenda: UpcomingPlan) {
    Column(modifier = GlanceModifier.fillMaxWidth()) {
        // The header label comes from the agenda even with no meeting, so it can still describe
        // the day's state.
        WidgetHeader(R.drawable.widget_ic_video, HomeText.heroLabel(context, agenda))
        Spacer(GlanceModifier.height(8.dp))
        Text(
            text = HomeText.closedDay(context, agenda),
            style = ink(WidgetInk.secondary, WidgetType.subheadline),
            maxLines = 2,
        )
    }
}

@Composable
private fun GlanceState(context: Context, meeting: WidgetMeeting, agenda: UpcomingPlan) {
    // The glyph depends on whether the meeting is a video meeting; both hero layouts share this
    // header.
    WidgetHeader(meetingGlyph(meeting.isVideo), HomeText.heroLabel(context, agenda))
}

// Narrow layout: state header, title, then the clock line beside the timer.
@Composable
private fun SmallHero(
    context: Context,
    meeting: WidgetMeeting,
    agenda: UpcomingPlan,
    now: Long,
) {
    Column(modifier = GlanceModifier.fillMaxSize()) {
        GlanceState(context, meeting, agenda)
        // The weighted spacer fills the free height, pushing the title and clock row to the bottom
        // of the small widget.
        Spacer(GlanceModifier.defaultWeight())
        Text(
            text = meeting.title,
            style = ink(WidgetInk.primary, WidgetType.headline, FontWeight.Medium),
            maxLines = 2,
        )
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clock line is weighted and truncates, so the accent timer on the right keeps its
            // full text.
            Text(
                text = WidgetText.clockLine(context, meeting, now),
                modifier = GlanceModifier.defaultWeight(),
                style = ink(WidgetInk.secondary, WidgetType.caption),
                maxLines = 1,
            )
            Spacer(GlanceModifier.width(4.dp))
            Text(
                text = WidgetText.timer(context, meeting, now),
                style = ink(WidgetInk.accent, WidgetType.caption, FontWeight.Bold, TextAlign.End),
                maxLines = 1,
            )
        }
    }
}

// Wide layout: meeting details on the left, timer and its unit on the right.
@Composable
private fun WideHero(
    context: Context,
    meeting: WidgetMeeting,
    agenda: UpcomingPlan,
    now: Long,
) {
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The details column takes whatever width remains after the fixed 104dp timer column and
        // the 8dp gap.
        Column(modifier = GlanceModifier.defaultWeight()) {
            GlanceState(context, meeting, agenda)
            Spacer(GlanceModifier.height(4.dp))
            Text(
                text = meeting.title,
                style = ink(WidgetInk.primary, WidgetType.headline, FontWeight.Medium),
                maxLines = 2,
            )
            Spacer(GlanceModifier.height(4.dp))
            GlanceDetail(context, meeting, now)
            // The roster line and its spacer are added only when whoLine returns text, so a
            // meeting with no attendee line leaves no blank gap.
            WidgetAgenda.whoLine(meeting.attendees).takeIf { it.isNotEmpty() }?.let { roster ->
                Spacer(GlanceModifier.height(4.dp))
                Text(
                    text = roster,
                    style = ink(WidgetInk.secondary, WidgetType.caption2),
                    maxLines = 1,
                )
            }
        }
        Spacer(GlanceModifier.width(8.dp))
        // A fixed width keeps the timer column from shifting the details column as the timer text
        // changes length.
        Column(
            modifier = GlanceModifier.width(104.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                text = WidgetText.timer(context, meeting, now),
                style = ink(WidgetInk.accent, WidgetType.title, FontWeight.Bold, TextAlign.End),
                maxLines = 1,
            )
            Text(
                text = WidgetText.unit(context, meeting, now),
                style = ink(WidgetInk.secondary, WidgetType.caption2, align = TextAlign.End),
                maxLines = 1,
            )
        }
    }
}

// Clock line with the calendar name, plus a join link when the meeting has one.
@Composable
private fun GlanceDetail(
    context: Context,
    meeting: WidgetMeeting,
    now: Long,
) {
    Row(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val clock = WidgetText.clockLine(context, meeting, now)
        // The calendar name is appended after a dot only when it is non-empty. The line takes the
        // weight only when a join link follows, which keeps that link at the right edge.
        Text(
            text = if (meeting.calendar.isEmpty()) clock else "$clock · ${meeting.calendar}",
            modifier = if (meeting.join != null) GlanceModifier.defaultWeight() else GlanceModifier,
            style = ink(WidgetInk.secondary, WidgetType.caption2),
            maxLines = 1,
        )
        meeting.join?.let { door ->
            Text(
                text = " · ",
                style = ink(WidgetInk.secondary, WidgetType.caption2),
                maxLines = 1,
            )
            Text(
                text = context.getString(R.string.widget_join),
                modifier = WidgetDoors.join(context, door)?.let { GlanceModifier.clickable(it) } ?: GlanceModifier,
                style = ink(WidgetInk.accent, WidgetType.caption2, FontWeight.Bold),
                maxLines = 1,
            )
        }
    }
}
