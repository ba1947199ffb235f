/*
 * Follows a guest through MainActivity from opening a room link to being admitted, on the meeting
 * that CallStandIn hosts. open() grants the call permissions, enters the workspace and delivers
 * the link as a new VIEW intent. askAndJoin() then clicks Continue and Ask, has the host admit the
 * knock and returns the name the host saw. Other tests check that the entry survives the server
 * going silent and that a booking link fills in the guest.
 */
package work.starlings.android.call

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Instant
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
import work.starlings.android.StarlingsApp
import work.starlings.contracts.StarlingsMintedBookingProjection
import work.starlings.contracts.StarlingsMintedBookingProjectionStatus

/** Job 1: a guest opens a room link in MainActivity, fills the entry, asks to join from the preview, waits and is let in. */
@RunWith(RobolectricTestRunner::class)
class JoinScreenTest {
    /**
     * Field initialisers run when the instance is built, before the rule launches MainActivity, so
     * the animator scale is already zero when the activity starts.
     */
    private val stand = CallStandIn().also {
        // The Welcome screen's endless animations would keep the test clock from ever idling.
        Settings.Global.putFloat(it.app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }
    private val app = stand.app as StarlingsApp
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun stop() = stand.close()

    /**
     * Formats the string resource with any args, such as the host's name.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** MainActivity opened on [link], as a tap on it does, in the stand-in's workspace. */
    private fun open(link: String) {
        // WorkManager for tests, and every permission the call asks for, are in place before the
        // link opens, so no permission prompt appears.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(app.enter(runBlocking { app.directory.lookUp(stand.origin) }))
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java)
        // Delivers the link on the UI thread to the running activity, as a second VIEW intent
        // would.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent) }
    }

    /** From the entry's Continue on: the preview's ask, the wait, the host's yes, the call; the name the host saw. */
    private fun askAndJoin(): String {
        // Continue has to be visible and enabled before it is clicked.
        until { compose.onAllNodes(hasText(text(R.string.join_continue)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.join_continue)).performScrollTo().performClick()
        until { shows(text(R.string.entry_ask)) }
        compose.onNodeWithText(text(R.string.entry_ask)).performClick()
        until { stand.calls.waiting(stand.slug).isNotEmpty() }
        // The one waiting knock carries the name as the host sees it.
        val name = stand.calls.waiting(stand.slug).single().request.name
        stand.answerNext()
        // Done once the screen shows the in-meeting text after the host's yes.
        until { shows(text(R.string.in_meeting)) }
        return name
    }

    @Test fun aGuestOpensTheLinkAsksFromThePreviewWaitsAndIsLetIn() {
        open("${stand.origin}/room/${stand.slug}")
        // The entry names the room's host, who is in.
        until { shows(text(R.string.host_online_named, stand.control.members.first().name)) }
        // Typed by content description into the name and email fields.
        compose.onNodeWithContentDescription(text(R.string.join_name_field)).performTextInput("Bea Guest")
        compose.onNodeWithContentDescription(text(R.string.join_email_field)).performTextInput("bea@example.org")
        assertEquals("Bea Guest", askAndJoin())
        // Exactly one guest identity is in the room.
        assertEquals(1, stand.inRoom().count { it.startsWith("guest:") })
    }

    @Test fun theEntryOutlivesAServerThatIsGoneWhenItComesBack() {
        open("${stand.origin}/room/${stand.slug}")
        val online = text(R.string.host_online_named, stand.control.members.first().name)
        until { shows(online) }
        // Set to the largest count, so no later request to the service is answered in this test.
        stand.control.dropNext = Int.MAX_VALUE
        // Away and back: the entry asks again whether the host is in, and hears nothing.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        // The online line goes away once the check fails.
        until { !shows(online) }
        // Continue stays, so the guest can still go on.
        assertTrue(shows(text(R.string.join_continue)))
    }

    @Test fun aBookingLinkShowsTheBookingAndFillsInTheGuest() {
        // One hour in milliseconds.
        val hour = 3_600_000L
        // A scheduled booking under token "tok-1", starting an hour from now and ending two hours
        // from now, with the guest's name and email.
        stand.calls.room(stand.slug)!!.bookings["tok-1"] = StarlingsMintedBookingProjection(
            title = "Roof survey", startsAt = Instant.ofEpochMilli(System.currentTimeMillis() + hour).toString(),
            endsAt = Instant.ofEpochMilli(System.currentTimeMillis() + 2 * hour).toString(),
            status = StarlingsMintedBookingProjectionStatus.SCHEDULED, guestName = "Cy Booker", guestEmail = "cy@example.org",
        )
        // The booking token follows the room slug in the link.
        open("${stand.origin}/room/${stand.slug}/tok-1")
        until { shows("Roof survey") && shows("Cy Booker") }
        // The host sees the booking's guest name even though the test typed none.
        assertEquals("Cy Booker", askAndJoin())
    }
}
