package work.starlings.android.widgets

import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** The launcher's entry to the next-meeting widget. */
class NextMeetingWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget = NextMeetingWidget()
}

/** The launcher's entry to today's agenda widget. */
class TodayAgendaWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget = TodayAgendaWidget()
}

/** The launcher's entry to today's work widget. */
class TodayWorkWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget = TodayWorkWidget()
}
