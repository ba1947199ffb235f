package work.starlings.android.widgets

import android.Manifest
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.glance.appwidget.compose
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.testing.SignedInApp
import work.starlings.contracts.CalendarEventWire
import work.starlings.contracts.CalendarMeetingPlatform
import work.starlings.contracts.CalendarSemanticRole

/** What Home publishes reaches the widgets: the next meeting drawn with its join, and the door a tap opens. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val signedIn = SignedInApp()
    private val app = signedIn.app

    @After fun stop() = signedIn.close()

    private fun event(id: String, title: String, inMinutes: Long, join: String = "") = OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(inMinutes).let {
        CalendarEventWire(
            id, "primary", "Robin", "", title, it.toString(), it.plusMinutes(30).toString(), join, "", join.isNotEmpty(),
            emptyList(), true, if (join.isEmpty()) CalendarMeetingPlatform.NONE else CalendarMeetingPlatform.ZOOM, join,
            false, "", false, "", "", demoted = false, calendarRole = CalendarSemanticRole.ORDINARY,
        )
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theNextMeetingWidgetShowsThePublishedMeetingAndATapJoinsIt() = runBlocking {
        WidgetStore.publishMeetings(app, app.account, listOf(event("e1", "Design review", 20, "https://zoom.us/j/1")), null, 3)
        val drawn = NextMeetingWidget().compose(app, size = NextMeetingWidget.MEDIUM).apply(app, FrameLayout(app))
        assertTrue(texts(drawn).toString(), texts(drawn).any { "Design review" in it })
        assertEquals(NextMeetingDoor.External("https://zoom.us/j/1"), NextMeetingDoor.resolve(WidgetStore.agenda(app, app.account), System.currentTimeMillis()))
        // Another owner's file never shows: signing out clears it.
        WidgetStore.clear(app)
        assertEquals(NextMeetingDoor.Calendar, NextMeetingDoor.resolve(WidgetStore.agenda(app, app.account), System.currentTimeMillis()))
    }

    @Test
    fun aPublishedMeetingWithinTheLeadGetsTheCountdownWhoseTapJoins() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        WidgetStore.publishMeetings(app, app.account, listOf(event("e1", "Design review", 20, "https://zoom.us/j/1")), null, 3)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Design review", shadowOf(posted).contentTitle)
        assertEquals("https://zoom.us/j/1", shadowOf(posted.contentIntent).savedIntent.dataString)
        // Signing out takes it away.
        WidgetStore.clear(app)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
