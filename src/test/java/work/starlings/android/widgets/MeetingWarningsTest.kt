package work.starlings.android.widgets

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.MeetingWarnings
import work.starlings.android.UpcomingEvent

/** A meeting's warning: an exact alarm N minutes before it, whose firing posts the heads-up; switching warnings off takes it back. */
@RunWith(RobolectricTestRunner::class)
class MeetingWarningsTest {
    @Test
    fun theAlarmBeforeAMeetingPostsItsWarning() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val now = System.currentTimeMillis()
        val start = Instant.ofEpochMilli(now + 30 * 60_000)
        MeetingWarnings.setLeadMinutes(app, 5)
        MeetingWarnings.synchronize(
            app,
            listOf(UpcomingEvent("e1", "Design review", start.toString(), start.plusSeconds(1800).toString(), false, false)),
            link = { "https://acme.example/room/robin" },
            nowMs = now,
        )
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(start.toEpochMilli() - 5 * 60_000, alarm.triggerAtTime)
        // A restart drops the alarm; the receiver arms it again.
        app.getSystemService(AlarmManager::class.java)!!.cancel(alarm.operation!!)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(alarm.triggerAtTime, alarms.scheduledAlarms.single().triggerAtTime)
        // The alarm goes off: its receiver posts the warning.
        shadowOf(alarm.operation).savedIntent.let { intent ->
            work.starlings.android.MeetingWarningReceiver().onReceive(app, intent)
        }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Design review", shadowOf(posted).contentTitle)
        // Switching warnings off in Settings cancels what was armed.
        MeetingWarnings.setEnabled(app, false)
        MeetingWarnings.cancelAll(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
