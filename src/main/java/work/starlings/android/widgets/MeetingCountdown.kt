package work.starlings.android.widgets

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import work.starlings.android.MainActivity
import work.starlings.android.MeetingWarningReceiver
import work.starlings.android.MeetingWarnings
import work.starlings.android.R
import work.starlings.android.StarlingsApp

/**
 * The ongoing countdown to the focus meeting, as [MeetingCountdownRules] plans it from the stored
 * widget agenda: shown while the plan has a meeting, gone when it hasn't, and checked again by an
 * alarm at the plan's next change.
 */
object MeetingCountdown {
    const val ACTION = "work.starlings.android.countdown"
    private const val CHANNEL = "meeting-countdown"
    private const val NOTIFICATION_ID = 0x5C0DE

    fun synchronize(context: Context, now: Long = System.currentTimeMillis()) {
        val app = context.applicationContext as StarlingsApp
        val file = WidgetStore.agenda(app, app.account)
        val leadMs = 60_000L * MeetingWarnings.countdownLeadMinutes(app)
        val plan = MeetingCountdownRules.plan(file, now, MeetingWarnings.enabled(app), leadMs)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        when (plan) {
            MeetingCountdownRules.Plan.None -> manager.cancel(NOTIFICATION_ID)
            is MeetingCountdownRules.Plan.Show -> show(app, manager, plan)
        }
        // The plan is looked at again when it may next change; with no agenda nothing is waited for.
        val alarms = app.getSystemService(AlarmManager::class.java)!!
        if (file == null) alarms.cancel(recheck(app))
        else alarms.set(AlarmManager.RTC, MeetingCountdownRules.nextChange(file, now, leadMs), recheck(app))
    }

    /** Sign-out: the countdown goes and is not checked again. */
    fun end(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.cancel(NOTIFICATION_ID)
        context.getSystemService(AlarmManager::class.java)!!.cancel(recheck(context))
    }

    private fun show(context: Context, manager: NotificationManager, plan: MeetingCountdownRules.Plan.Show) {
        // Without notification permission there is nothing to show.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.settings_countdown), NotificationManager.IMPORTANCE_LOW),
        )
        // A tap joins the meeting when it has a way in, else opens the app.
        val open = Intent(context, MainActivity::class.java)
        plan.meeting.join?.let { open.action = Intent.ACTION_VIEW; open.data = Uri.parse(it.url) }
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(plan.meeting.title)
                .setContentText(MeetingWarnings.body(plan.start))
                .setWhen(plan.target)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context, NOTIFICATION_ID, open,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                )
                .build(),
        )
    }

    private fun recheck(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        NOTIFICATION_ID,
        Intent(context, MeetingWarningReceiver::class.java).setAction(ACTION),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
