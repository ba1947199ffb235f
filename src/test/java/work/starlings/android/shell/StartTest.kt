package work.starlings.android.shell

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import work.starlings.android.MainActivity
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.call.until
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.DeviceStart
import work.starlings.stubs.device.AndroidKeyStore

/** The start: MainActivity's Welcome screen, the stand-in added by its address, signed in through the browser, then the tabs, the session renewed as they load. */
@RunWith(DeviceStart::class)
@Config(qualifiers = "w400dp-h900dp")
class StartTest {
    private val app = ApplicationProvider.getApplicationContext<StarlingsApp>()
    private val control = ControlService()
    private val origin = control.start().also {
        AndroidKeyStore.install()
        // The Welcome screen's endless animations would keep the test clock from ever idling.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @After fun stop() = control.stop()

    private fun text(id: Int) = app.getString(id)

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Adds the stand-in by its address from the Welcome screen and continues; returns the Custom Tab's address. */
    private fun continueToSignIn(): String {
        compose.onNodeWithText(text(R.string.workspace_enter_address)).performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription(text(R.string.workspace_address))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.workspace_address)).performTextInput(origin)
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription(text(R.string.workspace_found))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.workspace_continue_sign_in)).performClick()
        return shadowOf(app).nextStartedActivity.dataString!!
    }

    /** The browser's part: the Custom Tab's page redirects to the app's callback link, handed to MainActivity. */
    private fun returnFromTheBrowser(start: String) {
        val browser = OkHttpClient.Builder().followRedirects(false).build()
        val callback = browser.newCall(Request.Builder().url(start).build()).execute().use { it.header("location")!! }
        compose.runOnUiThread {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(callback)).setClass(app, MainActivity::class.java)
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
        }
    }

    @Test fun signsInFromTheWelcomeScreenAndOpensEachTab() {
        returnFromTheBrowser(continueToSignIn())
        compose.waitUntil(20_000) { shows(text(R.string.tab_home)) }
        for (tab in listOf(R.string.tab_calendar, R.string.tab_work, R.string.tab_team, R.string.tab_docs, R.string.tab_home)) {
            compose.onNodeWithText(text(tab)).performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasText(text(tab)) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun someoneNotInvitedIsToldSoOnTheScreen() {
        control.signInAs = ControlService.Owner("owner-kit", "kit@elsewhere.test", "Kit")
        returnFromTheBrowser(continueToSignIn())
        compose.waitUntil(20_000) { shows(text(R.string.sign_in_not_invited)) }
    }

    @Test fun closingTheTabResetsTheSignIn() {
        continueToSignIn()
        // Back from the Custom Tab with no callback: the activity pauses and resumes.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(20_000) { shows(text(R.string.workspace_sign_in_cancelled)) }
        compose.onNodeWithText(text(R.string.workspace_continue_sign_in)).assertIsEnabled()
    }

    /** When the stand-in last renewed the signed-in device's session (its refresh route). */
    private fun renewedAt() = control.sessions.devices(control.members.first(), null).devices.single().renewedAt

    @Test fun theTabsRenewTheSessionAndARefusalReturnsToWelcome() {
        // Tokens that live half an hour have under an hour left: each request renews first.
        control.accessTtlSeconds = 1800
        returnFromTheBrowser(continueToSignIn())
        compose.waitUntil(20_000) { shows(text(R.string.tab_home)) }
        val before = renewedAt()
        control.advance(60)
        compose.onNodeWithText(text(R.string.tab_calendar)).performClick()
        until { compose.mainClock.advanceTimeByFrame(); renewedAt() > before }
        // A month on, the refresh token has run out: the shell's next request (a tab's load, its
        // refresh) has its renewal refused, the vault cleared, and the Welcome screen is back.
        control.advance(31 * 86_400L)
        until { compose.mainClock.advanceTimeByFrame(); shows(text(R.string.workspace_enter_address)) }
    }
}
