/*
 * Drives Settings' workspace rows against two running ControlService instances: the one
 * SignedInApp starts and signs in to, and a second started here. Each test first opens the add
 * sheet and looks the second up by its typed origin. addTheSecond then plays the browser: it
 * fetches the sign-in page without following redirects and hands the redirect target to the app,
 * which makes the second the current workspace. The tests then switch back, sign out, or try to
 * switch during a live call. Each checks the app's current workspace and whether the second
 * service still lists a device session.
 */
package work.starlings.android.shell

import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.R
import work.starlings.android.RoomLink
import work.starlings.android.StarlingsTheme
import work.starlings.android.testing.SignedInApp
import work.starlings.android.workspace.settings.SettingsSheet
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.control.calls
import work.starlings.stubs.control.roomSlug

/** Settings' workspace rows: add a second workspace by its address, switch (refused during a call), sign out onto the next, remove (jobs 2, 5, 6). */
@RunWith(RobolectricTestRunner::class)
class WorkspacesTest {
    @get:Rule val compose = createComposeRule()
    private val signedIn = SignedInApp()
    private val app = signedIn.app
    private val first = app.account.workspace
    /**
     * A second, independent ControlService. Its origin is the text typed into the address field.
     */
    private val second = ControlService()
    private val origin = second.start()

    @After fun stop() {
        second.stop()
        signedIn.close()
    }

    private fun text(id: Int) = app.getString(id)

    /** Waits with both clocks running: the screen's and the main looper's, where the app's own work resumes. */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * Polls the semantics tree for up to 20 seconds until some node has exactly this text.
     */
    private fun await(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        await(text)
        // Takes the last match in the unmerged tree, so a label nested in a clickable row still
        // resolves. Scrolling is attempted and any failure ignored, because a node outside a
        // scrollable container cannot be scrolled to.
        compose.onAllNodesWithText(text, useUnmergedTree = true).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Opens Settings' add sheet from its rows and looks the second workspace up by its address. */
    private fun findTheSecond() {
        // Animations are switched off before the sheet is composed, so waits on the compose clock
        // can settle.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        compose.setContent {
            // The sheet reads the live accounts flow, so a switch or sign-out recomposes it with
            // the new account.
            val account by app.accounts.collectAsStateWithLifecycle()
            StarlingsTheme { SettingsSheet(account, {}, {}) }
        }
        tap(text(R.string.workspaces_add))
        // Typing starts only once the address field, found by its content description, exists.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription(text(R.string.workspace_address))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.workspace_address)).performTextInput(origin)
        // The workspace_found description appears only after the typed origin has been looked up,
        // so Continue is not tapped too early.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription(text(R.string.workspace_found))).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Adds the second workspace from Settings, signing in there through the browser. */
    private fun addTheSecond() {
        findTheSecond()
        tap(text(R.string.workspace_continue_sign_in))
        // Continuing launches an activity for the Custom Tab. The test waits until Robolectric has
        // recorded that launch, then takes its URI.
        compose.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity() != null }
        val start = shadowOf(app).nextStartedActivity.dataString!!
        // Redirects are not followed, so the Location header holding the app's callback link can
        // be read and passed straight to handleCallback.
        val browser = OkHttpClient.Builder().followRedirects(false).build()
        app.handleCallback(browser.newCall(Request.Builder().url(start).build()).execute().use { it.header("location")!! })
        // Success means the current account's web origin has become the second's. waitFor also
        // drains the main looper, where the callback's work runs.
        waitFor { app.account.workspace.webOrigin == origin }
        // The add sheet's title disappearing shows the sheet has closed.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text(R.string.workspace_add_title))).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * True once the second service lists no device sessions for its first member, meaning the
     * app's session there has ended.
     */
    private fun secondIsSignedOut() = second.sessions.devices(second.members.first(), null).devices.isEmpty()

    @Test fun switchingBackThenRemovingTheSecondSignsItOut() {
        addTheSecond()
        // Tapping the first workspace's row by its name switches back to it.
        tap(first.name)
        waitFor { app.account.workspace.webOrigin == first.webOrigin }
        await("Starlings")
        // Long-pressing the last node labelled Starlings opens the row menu that offers removal.
        compose.onAllNodesWithText("Starlings", useUnmergedTree = true).onLast().performTouchInput { longClick() }
        tap(text(R.string.workspaces_remove))
        waitFor { secondIsSignedOut() }
        // Removal also drops the second from the known workspaces, not only its session.
        assertFalse(app.workspaces.known.value.any { it.webOrigin == origin })
    }

    @Test fun signingOutMovesToTheNextSignedInWorkspace() {
        addTheSecond()
        val account = text(R.string.settings_page_account)
        // The account page entry is found by its composed content description and opened through
        // the semantics click action rather than a touch.
        compose.onNodeWithContentDescription("$account. ${app.getString(R.string.settings_opens, account)}").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        tap(text(R.string.settings_sign_out))
        // Signing out of the current workspace, the second, must end its session on that service
        // and also move the app back to the first.
        waitFor { app.account.workspace.webOrigin == first.webOrigin && secondIsSignedOut() }
        // workspaces.current must agree with the account's workspace after the move.
        assertEquals(first.webOrigin, app.workspaces.current.value.webOrigin)
    }

    @Test fun switchingIsRefusedWhileACallIsLive() {
        findTheSecond()
        // A call comes up while the sheet is open: the app knocks at a room of the first workspace.
        val slug = roomSlug(signedIn.control.members.first())
        // The room belongs to the first service's first member. Starting a call there gives join a
        // live call to enter.
        signedIn.control.calls.start(slug)
        app.call.join(RoomLink.parse("${signedIn.origin}/room/$slug")!!, "Bea", "bea@example.org", mic = false, camera = false)
        // The refusal depends on isCallLive, so the tap waits until it reports true.
        waitFor { app.isCallLive() }
        try {
            tap(text(R.string.workspace_continue_sign_in))
            // The sheet's own refusal, with its retry, and no sign-in started.
            await(text(R.string.workspaces_retry))
            await(text(R.string.workspaces_leave_call))
            // No activity was launched, so no browser sign-in began, and the current workspace is
            // unchanged.
            assertNull(shadowOf(app).peekNextStartedActivity())
            assertEquals(first.webOrigin, app.account.workspace.webOrigin)
        } finally {
            // Leaving in finally means a failed assertion does not leave a live call running into
            // teardown.
            app.call.leave()
        }
    }
}
