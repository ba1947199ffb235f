/*
 * Runs MainActivity through a compose rule while the SignedInApp's control service sets what the
 * shell sees, such as a recommended version and an update address. The helpers wait up to 20
 * seconds for text, tap the last matching node after trying to scroll to it, and deliver intents
 * to the running activity through onNewIntent. Tests then check started activities through
 * Robolectric's shadow, requests recorded by the control service, and the app's workspace and
 * filing state.
 */
package work.starlings.android.shell

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import work.starlings.android.MainActivity
import work.starlings.android.R
import work.starlings.android.host.UnfiledMeetingNotifier
import work.starlings.android.testing.SignedInApp
import work.starlings.stubs.control.ControlService

/** MainActivity signed in to the stand-in: the update banner, help and support, and the intents it routes (jobs 6–9). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ShellScreenTest {
    private val signedIn = SignedInApp().also {
        // Home's endless animations would keep the test clock from ever idling.
        Settings.Global.putFloat(it.app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // A recommended version set far above the app's own makes the update banner show.
        it.control.shell.recommendedVersion = "99.0"
        it.control.shell.updateUrl = "https://updates.example/app"
    }
    private val app = signedIn.app
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun stop() = signedIn.close()

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Counts nodes instead of asserting, so the check returns false rather than throwing, which
     * waitUntil needs.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String) = compose.waitUntil(20_000) { shows(text) }

    private fun tap(text: String) {
        await(text)
        // onLast picks the last match when the text appears more than once. The scroll sits in
        // runCatching because a node outside a scrolling container cannot scroll to itself.
        compose.onAllNodesWithText(text, useUnmergedTree = true).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun deliver(intent: Intent) = compose.runOnUiThread {
        // setClass points the intent at MainActivity, and callActivityOnNewIntent hands it to the
        // running activity instead of starting a new one.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent.setClass(app, MainActivity::class.java))
    }

    @Test fun theUpdateBannerOffersTheUpdateAndGoesWhenDismissed() {
        tap(text(R.string.update_banner_action))
        // The banner's action starts an activity whose data is the update address set on the
        // service.
        assertEquals("https://updates.example/app", shadowOf(app).nextStartedActivity.dataString)
        compose.onNodeWithContentDescription(text(R.string.dismiss)).performClick()
        compose.waitUntil(20_000) { !shows(text(R.string.update_banner_message)) }
    }

    @Test fun supportFromSettingsSendsAMessageOrOpensThePage() {
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription(text(R.string.settings_title))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.settings_title)).performClick()
        val about = text(R.string.settings_page_about)
        // The About row is matched by its full content description, the page title followed by the
        // opens hint.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("$about. ${text(R.string.settings_opens, about)}")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("$about. ${text(R.string.settings_opens, about)}").apply { runCatching { performScrollTo() } }.performClick()
        // Where support doesn't answer in the app, the support page opens in the browser.
        signedIn.control.shell.helpAvailable = false
        tap(text(R.string.settings_support))
        // nextStartedActivity is null until something starts, so ?. keeps the wait going instead
        // of failing.
        compose.waitUntil(20_000) { shadowOf(app).nextStartedActivity?.dataString?.startsWith("${signedIn.origin}/support?from=android") == true }
        signedIn.control.shell.helpAvailable = true
        tap(text(R.string.settings_support))
        await(text(R.string.support_prompt))
        compose.onAllNodesWithText(text(R.string.support_prompt)).onLast().performTextInput("The calendar is empty")
        tap(text(R.string.support_send))
        // The service records each help request as a pair whose second part holds the message.
        compose.waitUntil(20_000) { signedIn.control.shell.help.any { it.second.message == "The calendar is empty" } }
        tap(text(R.string.support_done))
        compose.waitUntil(20_000) { !shows(text(R.string.support_sent)) }
    }

    @Test fun anotherWorkspacesLinkOfferIsDismissed() {
        await(text(R.string.tab_home))
        val other = ControlService()
        try {
            deliver(Intent(Intent.ACTION_VIEW, Uri.parse("${other.start()}/room/robin")))
            await(text(R.string.workspace_link_open_in, "Starlings"))
            tap(text(R.string.workspaces_cancel))
            compose.waitUntil(20_000) { !shows(text(R.string.workspace_link_open_in, "Starlings")) }
            // Cancelling the offer leaves the app on its original workspace.
            assertEquals(signedIn.origin, app.account.workspace.webOrigin)
        } finally {
            other.stop()
        }
    }

    @Test fun aRoomLinkOpensAgainOnceItsJoinScreenIsClosed() {
        await(text(R.string.tab_home))
        val link = "${signedIn.origin}/room/robin"
        // The second pass shows that closing the join screen releases the link, so the same link
        // opens again.
        repeat(2) {
            deliver(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            await(link)
            tap(text(R.string.close))
            compose.waitUntil(20_000) { !shows(link) }
        }
    }

    @Test fun aFilingItsNudgeOpenedStaysClosedWhenTheScreenIsRecreated() {
        val nudge = Intent(app, MainActivity::class.java)
            .putExtra(UnfiledMeetingNotifier.EXTRA_ROOM, "robin").putExtra(UnfiledMeetingNotifier.EXTRA_MEETING, "m-1")
        // The nudge's room and meeting extras set app.filing when the activity launches.
        ActivityScenario.launch<MainActivity>(nudge).use { screen ->
            assertEquals("robin" to "m-1", app.filing.value)
            // The user closes the filing, then turns the phone: the activity is recreated with the nudge's intent.
            app.openFiling(null)
            // Recreation delivers the same launch intent again, and filing stays null, so the
            // extras do not reopen what was closed.
            screen.recreate()
            assertNull(app.filing.value)
        }
    }

    @Test fun aWidgetsPathOpensItsTabAndAnotherWorkspacesLinkIsOfferedThenOpened() {
        await(text(R.string.tab_home))
        // An intent carrying only the workspace path extra selects the calendar tab.
        deliver(Intent().putExtra("work.starlings.android.extra.WORKSPACE_PATH", "/calendar"))
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text(R.string.tab_calendar)) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        val other = ControlService()
        try {
            val origin = other.start()
            val link = "$origin/room/robin"
            deliver(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            // Tapping the offer's action accepts it, and the app switches workspace.
            tap(text(R.string.workspace_link_open_in, "Starlings"))
            // The other workspace is entered and its room opens on the join screen.
            compose.waitUntil(20_000) { shows(link) }
            assertEquals(origin, app.account.workspace.webOrigin)
            // Closed before that stand-in stops: the join screen asks it about the room while it shows.
            tap(text(R.string.close))
            compose.waitUntil(20_000) { !shows(link) }
        } finally {
            other.stop()
        }
    }
}
