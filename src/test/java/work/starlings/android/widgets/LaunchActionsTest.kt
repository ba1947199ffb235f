/*
 * Checks that the Quick Settings tile and the join shortcut each hand MainActivity an intent that
 * makes it act. Each intent is delivered to the already running activity through onNewIntent, not
 * by a fresh launch. The tile's intent is taken from what its click started. The shortcut's intent
 * is built by hand with the launch-action extra. LaunchAction.pendingQuickNote is shared between
 * the tile path and the activity, so it is reset after every test, and the signed-in app is
 * closed.
 */
package work.starlings.android.widgets

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import work.starlings.android.MainActivity
import work.starlings.android.R
import work.starlings.android.testing.MiddayZone
import work.starlings.android.testing.SignedInApp
import work.starlings.contracts.CalendarEventWire
import work.starlings.contracts.CalendarMeetingPlatform
import work.starlings.contracts.CalendarSemanticRole
import work.starlings.stubs.device.QuickSettings

/** The Quick Settings tile and the launcher shortcuts open MainActivity to do their action. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp", shadows = [QuickSettings::class])
class LaunchActionsTest {
    /**
     * Field initializers run in order, so animations are scaled to zero before the compose rule
     * launches the activity, which keeps Compose transitions from holding up the waits.
     */
    private val signedIn = SignedInApp().also {
        Settings.Global.putFloat(it.app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }
    private val app = signedIn.app
    @get:Rule val midday = MiddayZone()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * pendingQuickNote is process-wide state. Clearing it stops a flag left set by one test from
     * opening the note editor in the next.
     */
    @After fun stop() {
        LaunchAction.pendingQuickNote.value = false
        signedIn.close()
    }

    /**
     * Replays an intent into the running activity on the UI thread, as a tile or shortcut does
     * when the app is already open.
     */
    private fun open(intent: Intent) = compose.runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
    }

    @Test fun theQuickNoteTileOpensHomesNoteEditor() {
        // Home must be composed before the tile fires, or the delivered intent could land before
        // the screen that handles it.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(app.getString(R.string.tab_home))).fetchSemanticsNodes().isNotEmpty() }
        // The tile is built as a service with Robolectric, using the QuickSettings shadow from
        // @Config, and clicked directly.
        Robolectric.buildService(QuickNoteTile::class.java).create().get().onClick()
        // nextStartedActivity pops the intent the tile's click started, so it is consumed and only
        // checked once.
        val tapped = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tapped.component?.className)
        open(tapped)
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription(app.getString(R.string.home_note))).fetchSemanticsNodes().isNotEmpty() }
        // Once the editor shows, the activity has used the flag, so it is back to false and will
        // not reopen the editor.
        assertFalse(LaunchAction.pendingQuickNote.value)
    }

    @Test fun theJoinShortcutOpensTheNextMeetingsJoinLink() {
        // Ten minutes ahead, so the meeting is still upcoming when the shortcut looks for the next
        // one.
        val start = OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(10)
        val join = "https://zoom.us/j/1"
        val event = CalendarEventWire(
            "e1", "primary", "Robin", "", "Design review", start.toString(), start.plusMinutes(30).toString(), join, "", true,
            emptyList(), true, CalendarMeetingPlatform.ZOOM, join, false, "", false, "", "", demoted = false,
            calendarRole = CalendarSemanticRole.ORDINARY,
        )
        // Blocks until the agenda is written, so the shortcut finds this meeting when it reads the
        // store.
        runBlocking { WidgetStore.publishMeetings(app, app.account, listOf(event), null, 3) }
        // The shortcut's intent, as res/xml/shortcuts.xml writes it.
        open(Intent(Intent.ACTION_VIEW).setClass(app, MainActivity::class.java).putExtra("work.starlings.android.extra.LAUNCH_ACTION", "join_next_meeting"))
        // The activity starts a view whose data is exactly the meeting's join link.
        assertEquals(join, shadowOf(app).nextStartedActivity.dataString)
    }
}
