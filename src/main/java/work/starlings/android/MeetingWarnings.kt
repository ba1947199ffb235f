/*
 * Schedules an alarm shortly before each upcoming meeting and posts a warning notification when
 * one fires. synchronize cancels the stored alarms, gets fire times from MeetingAlertPlan using
 * the lead time, and saves each result as a Pending. The Pending list is stored as JSON in shared
 * preferences, and each alarm intent carries the same JSON. cancelAll and reschedule work only
 * from that stored list, so alarms exist for them only after synchronize has written it.
 * MeetingWarningReceiver sends a fired alarm to post, and after a boot it calls reschedule.
 */
package work.starlings.android

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import work.starlings.android.widgets.MeetingCountdown
import work.starlings.android.widgets.MeetingCountdownRules

/**
 * Schedules exact alarms shortly before meetings start and posts a warning
 * notification when one fires.
 */
object MeetingWarnings {
    private const val PREFS = "alerts"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LEAD = "leadMinutes"
    private const val KEY_PENDING = "pending"
    private const val CHANNEL = "meeting-warning"
    const val DEFAULT_LEAD_MINUTES = 1

    /**
     * Unknown keys are ignored, so stored or carried JSON with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val clock = DateTimeFormatter.ofPattern("HH:mm")

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, on).apply()
    }

    /**
     * A stored value that is not in MeetingAlertPlan.leadChoices falls back to
     * DEFAULT_LEAD_MINUTES instead of giving an unsupported lead.
     */
    fun leadMinutes(context: Context): Int =
        prefs(context).getInt(KEY_LEAD, DEFAULT_LEAD_MINUTES)
            .let { if (it in MeetingAlertPlan.leadChoices) it else DEFAULT_LEAD_MINUTES }

    fun setLeadMinutes(context: Context, minutes: Int) {
        // A value outside the choices throws IllegalArgumentException and stores nothing. A new
        // lead takes effect only at the next synchronize.
        require(minutes in MeetingAlertPlan.leadChoices)
        prefs(context).edit().putInt(KEY_LEAD, minutes).apply()
    }

    /**
     * Stored in the same preferences file as the warning settings, and checked against
     * MeetingCountdownRules.leadChoices with a fallback of 60.
     */
    private const val KEY_COUNTDOWN_LEAD = "countdownLeadMinutes"

    /** The home-screen countdown has its own lead time, in minutes. */
    fun countdownLeadMinutes(context: Context): Int =
        prefs(context).getInt(KEY_COUNTDOWN_LEAD, 60)
            .let { if (it in MeetingCountdownRules.leadChoices) it else 60 }

    fun setCountdownLeadMinutes(context: Context, minutes: Int) {
        require(minutes in MeetingCountdownRules.leadChoices)
        prefs(context).edit().putInt(KEY_COUNTDOWN_LEAD, minutes).apply()
    }

    /**
     * Replace the schedule from a full agenda and post nothing.
     *
     * [link] supplies the address opened from the warning, if any.
     */
    fun synchronize(
        context: Context,
        meetings: List<UpcomingEvent>,
        link: (UpcomingEvent) -> String? = { null },
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // Cancelling first removes alarms for meetings no longer on the agenda. When warnings are
        // disabled, nothing is stored afterwards, so a later reschedule arms nothing.
        cancelAll(context)
        if (!enabled(context)) return

        // With duplicate ids, associateBy keeps the last meeting, and only that one supplies the
        // link.
        val byId = meetings.associateBy { it.id }
        // Lead converted to milliseconds: 5 minutes gives 300000.
        val plan = MeetingAlertPlan.plan(meetings, nowMs, 60_000L * leadMinutes(context))
        val pending = plan.map {
            Pending(it.eventId, it.title, it.start, it.fireAt, byId[it.eventId]?.let(link))
        }
        pending.forEach { schedule(context, it) }
        // The list is saved so that cancelAll and reschedule can rebuild each alarm's
        // PendingIntent later.
        prefs(context).edit()
            .putString(KEY_PENDING, json.encodeToString(ListSerializer(Pending.serializer()), pending)).apply()
    }

    fun cancelAll(context: Context) {
        val manager = context.getSystemService(AlarmManager::class.java)!!
        // A PendingIntent matches on request code, action and component, not extras, so the
        // rebuilt one cancels the armed alarm.
        pending(context).forEach { manager.cancel(alarm(context, it)) }
        prefs(context).edit().remove(KEY_PENDING).apply()
    }

    /** Re-arm stored alarms that have not fired yet. */
    fun reschedule(context: Context, nowMs: Long = System.currentTimeMillis()) {
        // Entries are not removed after they fire, so past ones stay stored until the next
        // synchronize or cancelAll and are skipped here.
        pending(context).filter { it.fireAtMs > nowMs }.forEach { schedule(context, it) }
    }

    private fun pending(context: Context): List<Pending> {
        val raw = prefs(context).getString(KEY_PENDING, null) ?: return emptyList()
        // A missing or undecodable list reads as empty, and then cancelAll cancels nothing.
        return runCatching { json.decodeFromString(ListSerializer(Pending.serializer()), raw) }
            .getOrDefault(emptyList())
    }

    private fun schedule(context: Context, pending: Pending) {
        val manager = context.getSystemService(AlarmManager::class.java)!!
        val pendingIntent = alarm(context, pending)
        // Without exact-alarm permission, the alarm falls back to an inexact one that may fire
        // late.
        if (manager.canScheduleExactAlarms()) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pending.fireAtMs, pendingIntent)
        } else {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pending.fireAtMs, pendingIntent)
        }
    }

    /**
     * The per-id action keeps alarms for different meetings apart even if their hashCodes collide.
     * FLAG_UPDATE_CURRENT replaces the extra for the same id.
     */
    private fun alarm(context: Context, pending: Pending): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            pending.id.hashCode(),
            Intent(context, MeetingWarningReceiver::class.java)
                .setAction("warning:${pending.id}")
                .putExtra(EXTRA, json.encodeToString(Pending.serializer(), pending)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Notification text: the start time as HH:mm. The title already names the meeting. */
    fun body(startMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        "Starting · ${clock.format(Instant.ofEpochMilli(startMs).atZone(zone))}"

    /** Posts the warning carried by an alarm intent. */
    internal fun post(context: Context, intent: Intent) {
        // A missing or undecodable extra posts nothing.
        val raw = intent.getStringExtra(EXTRA) ?: return
        val pending = runCatching { json.decodeFromString(Pending.serializer(), raw) }.getOrNull() ?: return
        // Without POST_NOTIFICATIONS, the warning is dropped and not retried.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.meeting_warning), NotificationManager.IMPORTANCE_HIGH),
        )
        // The intent keeps MainActivity as its explicit target, so a link arrives as that
        // activity's data with ACTION_VIEW.
        val open = Intent(context, MainActivity::class.java)
        // Open the meeting link directly when there is one.
        pending.link?.let { open.data = Uri.parse(it); open.action = Intent.ACTION_VIEW }
        val pendingIntent = PendingIntent.getActivity(
            context, pending.id.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The notification id is the meeting id's hashCode, so a second warning for the same
        // meeting replaces the first.
        manager.notify(
            pending.id.hashCode(),
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(pending.title)
                .setContentText(body(pending.startMs))
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build(),
        )
    }

    /**
     * This shape is both the stored list item and the alarm extra. link defaults to null, so JSON
     * without it still decodes.
     */
    @Serializable
    internal data class Pending(
        val id: String,
        val title: String,
        val startMs: Long,
        val fireAtMs: Long,
        val link: String? = null,
    )

    private const val EXTRA = "notice"
}

/**
 * Receives the meeting alarms: a warning's alarm posts its warning, and the countdown's re-check
 * alarm brings the countdown up to date; after a restart both are armed again.
 */
class MeetingWarningReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any action other than these two, including the "warning:" actions, goes to post.
        when (intent.action) {
            MeetingCountdown.ACTION -> MeetingCountdown.synchronize(context)
            // A restart drops every alarm: the stored warnings and the countdown are armed again.
            Intent.ACTION_BOOT_COMPLETED -> { MeetingWarnings.reschedule(context); MeetingCountdown.synchronize(context) }
            else -> MeetingWarnings.post(context, intent)
        }
    }
}
