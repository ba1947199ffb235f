/*
 * Drives MainActivity's ended screen after real calls to the meeting that CallStandIn hosts.
 * endACall joins the app's own call as a guest, has the host admit it, clicks leave and waits for
 * the ended title. The single test ends a call three times and follows each with one of the
 * screen's actions: share the log, go back to the room, join another, and close.
 */
package work.starlings.android.call

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.CallState
import work.starlings.android.MainActivity
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.testing.forgetSharedFileRoots

/** Job 5: the ended screen MainActivity shows after a call ends: share the call log, back to the room, join another, close. */
@RunWith(RobolectricTestRunner::class)
class EndedTest {
    /**
     * Launches MainActivity for each test; the meeting below is made when the test instance is
     * created.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val stand = CallStandIn()
    private val app = stand.app as StarlingsApp

    @After fun stop() = stand.close()

    private fun text(id: Int) = app.getString(id)

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** The app's call joined as a guest, admitted, then left from the call screen. */
    private fun endACall() {
        // Uses the application's own call session, the one MainActivity shows.
        app.call.join(stand.link, "Bea", "bea@example.org", mic = false, camera = false)
        stand.answerNext()
        // The leave button only exists once the call is in progress.
        until { app.call.state.value == CallState.InCall }
        compose.onNodeWithContentDescription(text(R.string.leave)).performClick()
        until { shows(text(R.string.ended_title)) }
    }

    @Test fun sharesTheLogGoesBackToTheRoomAndJoinsAnother() {
        forgetSharedFileRoots()
        // Sets up WorkManager for tests before the app enters the workspace.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // enter must accept the directory entry looked up for the meeting's origin.
        assertTrue(app.enter(runBlocking { app.directory.lookUp(stand.origin) }))
        endACall()
        compose.onNodeWithText(text(R.string.share_log)).performScrollTo().performClick()
        // Sharing starts a chooser; the shared intent sits inside it under EXTRA_INTENT, and the
        // log's Uri under EXTRA_STREAM.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val log = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared log can be read back through the resolver and holds a "summary" key.
        assertTrue(app.contentResolver.openInputStream(log)!!.reader().readText().contains("\"summary\""))
        compose.onNodeWithText(text(R.string.ended_back_to_room)).performClick()
        val room = "${stand.origin}/room/${stand.slug}"
        // Back to the room shows the room's full link.
        until { shows(room) }
        // Going back also returns the call to Idle.
        assertEquals(CallState.Idle, app.call.state.value)
        endACall()
        compose.onNodeWithText(text(R.string.ended_join_another)).performClick()
        // Join another shows the join form with neither the room link nor the ended screen.
        until { shows(text(R.string.join_title)) && !shows(room) && !shows(text(R.string.ended_title)) }
        // Closed, the ended screen gives way to the join form or the workspace.
        endACall()
        compose.onNodeWithText(text(R.string.close)).performClick()
        // Close also leaves the call Idle.
        until { app.call.state.value == CallState.Idle }
    }
}
