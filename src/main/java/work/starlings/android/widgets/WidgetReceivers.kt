package work.starlings.android.widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** A placed widget starts the refresh chain again, which idles while no widget is placed. */
abstract class WidgetReceiver : GlanceAppWidgetReceiver() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        WidgetRefresh.ensure(context)
    }
}

/** The launcher's entry to the next-meeting widget. */
class NextMeetingWidgetReceiver : WidgetReceiver() {
    override val glanceAppWidget = NextMeetingWidget()
}

/** The launcher's entry to today's agenda widget. */
class TodayAgendaWidgetReceiver : WidgetReceiver() {
    override val glanceAppWidget = TodayAgendaWidget()
}

/** The launcher's entry to today's work widget. */
class TodayWorkWidgetReceiver : WidgetReceiver() {
    override val glanceAppWidget = TodayWorkWidget()
}
