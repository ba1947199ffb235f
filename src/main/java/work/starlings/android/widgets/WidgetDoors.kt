package work.starlings.android.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.glance.action.Action
import androidx.glance.appwidget.action.actionStartActivity
import work.starlings.android.MainActivity
import work.starlings.android.workspace.home.HomeLinks

/**
 * Where a row's click goes.
 */
internal object WidgetDoors {
    /** The whole row: the meeting's join when it has one, otherwise its calendar event. */
    fun open(context: Context, m: WidgetMeeting): Action {
        // The join wins over the event; a null from [join] falls back to the event path.
        m.join?.let { join(context, it)?.let { action -> return action } }

        return path(context, event(m))
    }

    /**
     * The join tap: a Starlings room opens in this app, anything else goes to
     * the system's handler.
     */
    fun join(context: Context, j: WidgetJoin): Action? {
        // As an expression this `when` must cover every kind, so a new kind will not compile until
        // it is routed here.
        return when (j.kind) {
            WidgetJoin.Kind.ROOM -> {
                val intent = Intent(context, MainActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse(j.url))
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

                actionStartActivity(intent)
            }
            WidgetJoin.Kind.EXTERNAL -> {
                // No component is set, so the system picks the app for the URL; NEW_TASK keeps it
                // out of this app's task.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(j.url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                actionStartActivity(intent)
            }
        }
    }

    /**
     * Opens [MainActivity] with the given workspace path as an extra.
     */
    fun path(context: Context, path: String): Action {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("work.starlings.android.extra.WORKSPACE_PATH", path)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        return actionStartActivity(intent)
    }

    /**
     * The meeting's calendar event link, named the way `HomeLinks.calendarEvent`
     * names it.
     */
    fun event(m: WidgetMeeting): String {
        return HomeLinks.calendarEvent(m.id, m.start)
    }
}
