package work.starlings.android.widgets

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.glance.appwidget.compose
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.MainActivity
import work.starlings.android.R
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.call.until
import work.starlings.android.testing.MiddayZone
import work.starlings.android.testing.SignedInApp
import work.starlings.android.workspace.home.HomeModel
import work.starlings.android.workspace.readHome
import work.starlings.contracts.CalendarAndroidExchangeRequest
import work.starlings.contracts.CalendarEventWire
import work.starlings.contracts.CalendarMeetingPlatform
import work.starlings.contracts.CalendarSemanticRole
import work.starlings.contracts.CrmTaskWire
import work.starlings.stubs.control.CalendarEntry
import work.starlings.stubs.control.calendar

/** What Home publishes reaches the widgets: the next meeting drawn with its join, and the door a tap opens. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @get:Rule val midday = MiddayZone()
    private val signedIn = SignedInApp()
    private val app = signedIn.app

    @After fun stop() {
        // The widgets' Glance sessions run as work: none outlives the test.
        WorkManager.getInstance(app).cancelAllWork()
        signedIn.close()
    }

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
        assertEquals("https://zoom.us/j/1", tap(drawn, "Design review").dataString)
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

    /** Places [receiver]'s widget as a launcher does: the id is bound, then the receiver is told to draw it. */
    private fun place(id: Int, receiver: Class<*>): Int {
        val provider = ComponentName(app, receiver)
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, AppWidgetProviderInfo().also { it.provider = provider })
        // The data part keeps Robolectric from also handing the update to the other widgets' receivers (it matches by action too).
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget:$id")).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    private fun drawn(id: Int) = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)?.let(::texts).orEmpty()

    /** Taps the row of [drawn] that shows [text], as the launcher does, and returns what it starts. */
    private fun tap(drawn: View, text: String): Intent {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var row = find(drawn)!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun whatHomeReadsReachesThePlacedAgendaAndWorkWidgetsThroughTheRefreshWorker() {
        val agenda = place(1, TodayAgendaWidgetReceiver::class.java)
        val work = place(2, TodayWorkWidgetReceiver::class.java)
        until { app.getString(R.string.widget_nothing_due) in drawn(work) && drawn(agenda).isNotEmpty() }
        // Google connected, a meeting soon and a task due today, as the stand-in holds them.
        runBlocking { app.account.client.call(CalendarRoutes.connectAndroid(CalendarAndroidExchangeRequest("4/test/widgets"))) }
        val me = signedIn.control.signInAs.email
        val start = Instant.now().plusSeconds(120)
        signedIn.control.calendar.events += CalendarEntry("standup", me, me, "Standup", start, start.plusSeconds(1800))
        signedIn.control.calendar.events += CalendarEntry("review", me, me, "Design review", start.plusSeconds(600), start.plusSeconds(2400), joinUrl = "${signedIn.origin}/room/ada", roomSlug = "ada")
        signedIn.control.work.tasks["t1"] = CrmTaskWire(id = "t1", title = "Order toner", status = "open", responsibleParty = "me", assigneeEmail = me, dueDate = LocalDate.now().toString())
        // Home's read publishes them and enqueues the refresh; the worker repaints both widgets and books the next run.
        runBlocking { readHome(HomeModel(app.account), app) }
        until { "Standup" in drawn(agenda) && "Order toner" in drawn(work) }
        val chain = WorkManager.getInstance(app).getWorkInfosForUniqueWork("work.starlings.android.widgets.refresh").get()
        assertTrue(chain.toString(), chain.any { it.state == WorkInfo.State.ENQUEUED })
        // Home's read also armed the video meeting's warning.
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == "warning:$me:review" })
        // Each row opens its own door in the app: a room meeting its room, another meeting its day in Calendar, a task its page in Work.
        val placed = shadowOf(AppWidgetManager.getInstance(app))
        assertEquals("${signedIn.origin}/room/ada", tap(placed.getViewFor(agenda), "Design review").dataString)
        val standup = tap(placed.getViewFor(agenda), "Standup")
        assertEquals(MainActivity::class.java.name, standup.component?.className)
        assertEquals("/calendar/event/robin%40org.example%3Astandup?day=${LocalDate.now()}", standup.getStringExtra("work.starlings.android.extra.WORKSPACE_PATH"))
        assertEquals("/work/task/t1", tap(placed.getViewFor(work), "Order toner").getStringExtra("work.starlings.android.extra.WORKSPACE_PATH"))
    }
}
