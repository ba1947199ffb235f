/*
 * Drives the Settings sheet page by page under Robolectric against a signed-in control service
 * from SignedInApp, then checks where each change lands: the service's recorded state, the app's
 * account and workspace flows, system services such as the clipboard and LocaleManager, or the
 * composed UI. Most tests open the sheet at a page with sheet, find controls by their resource
 * text in the unmerged tree, and poll with until. Where the screen never idles by itself, they
 * move the Compose clock a frame or 100 ms per poll. Animations are turned off before each test,
 * and the signed-in app is closed after it.
 */
package work.starlings.android.settings

import android.Manifest
import android.graphics.Bitmap
import android.view.KeyEvent
import androidx.compose.ui.platform.ViewRootForTest
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.annotation.Config
import work.starlings.stubs.device.FileImageDecoder
import work.starlings.android.testing.Picker
import java.io.ByteArrayOutputStream
import work.starlings.android.workspace.team.Faces
import android.content.Intent
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import org.robolectric.Shadows.shadowOf
import work.starlings.stubs.control.ControlService
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import android.provider.Settings
import android.content.ClipboardManager
import org.junit.Assert.assertEquals
import work.starlings.android.workspace.settings.AppIconChoice
import androidx.compose.ui.test.onNodeWithContentDescription
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.Account
import work.starlings.android.MeetingWarnings
import work.starlings.android.OwnerApi
import work.starlings.android.OwnerSignInAttempt
import work.starlings.android.R
import work.starlings.android.call.until
import work.starlings.android.StarlingsTheme
import work.starlings.android.testing.SignedInApp
import work.starlings.android.workspace.settings.SettingsButton
import work.starlings.android.workspace.settings.SettingsPages
import work.starlings.android.workspace.settings.SettingsRequest
import work.starlings.android.workspace.settings.SettingsSheet
import work.starlings.android.workspace.WorkspaceShell
import work.starlings.contracts.InterfaceLanguage
import work.starlings.contracts.LanguagePreferenceResponse
import work.starlings.android.workspace.settings.LanguageLaunch
import android.app.LocaleManager
import work.starlings.contracts.McpGrant
import work.starlings.contracts.McpScope

/** The Settings sheet's pages against the stand-in control service, each through its own controls. */
@RunWith(RobolectricTestRunner::class)
class SettingsSheetTest {
    /**
     * An Android compose rule gives a real ComponentActivity, which the calendar test reads for
     * its last permission request.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val signedIn = SignedInApp()
    private val app = signedIn.app
    /**
     * The member the control service signs in as; its name, email and per-member entries in the
     * service's maps are what the tests look for.
     */
    private val owner = signedIn.control.signInAs

    @After fun stop() = signedIn.close()

    // The sheet's workspace marks drift without end; with animations off the screen settles.
    @Before fun still() {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * A null page opens the sheet's index; otherwise a page name such as "account" or "calls"
     * opens that page directly. The two callbacks do nothing.
     */
    private fun sheet(page: String?) = compose.setContent { StarlingsTheme { SettingsSheet(app.account, {}, {}, page) } }

    /**
     * Text can match several nodes; the last one in the tree is scrolled into view and clicked,
     * then the test waits for the UI to settle.
     */
    private fun tap(text: String) {
        compose.onAllNodesWithText(text, useUnmergedTree = true).onLast().performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun aRequestOpensTheAccountPageAnotherTurnsTheOpenSheetAndSigningOutEndsTheSession() {
        // The request opens the sheet from outside the button: the first open shows it at ACCOUNT,
        // and later ones turn the open sheet.
        val request = SettingsRequest()
        compose.setContent { StarlingsTheme { SettingsButton(app.account, {}, request = request) } }
        request.open(SettingsPages.Page.ACCOUNT)
        compose.waitForIdle()
        compose.onNodeWithText(owner.name, useUnmergedTree = true).assertExists()
        compose.onNodeWithText(owner.email, useUnmergedTree = true).assertExists()
        // A request while the sheet is open turns it to that page.
        request.open(SettingsPages.Page.CALLS)
        compose.waitForIdle()
        compose.onNodeWithText(text(R.string.settings_background_audio), useUnmergedTree = true).assertExists()
        request.open(SettingsPages.Page.ACCOUNT)
        compose.waitForIdle()
        tap(text(R.string.settings_sign_out))
        // Sign-out goes through the server, so the test polls until the account flow is no longer
        // SignedIn.
        until { app.account.account.value !is Account.SignedIn }
    }

    @Test
    fun aHomeSettingsLinkOpensHomeSettings() {
        // Home's minute clock ticks without end: the test clock moves only while waiting.
        compose.mainClock.autoAdvance = false
        compose.setContent { WorkspaceShell(app.account, {}, {}, incomingPath = "/settings#settings-home") }
        // Each poll moves the clock 100 ms, then looks for the Home settings title.
        until { compose.mainClock.advanceTimeBy(100); compose.onAllNodes(hasText(text(R.string.home_settings))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun anotherDeviceIsSignedOutFromItsRow() {
        // A second device signs in: the start URL is fetched without following redirects, so its
        // Location header is the callback, whose code is redeemed as device "tablet" named
        // "Tablet".
        val attempt = OwnerSignInAttempt(signedIn.origin)
        val browser = OkHttpClient.Builder().followRedirects(false).build()
        val callback = browser.newCall(Request.Builder().url(attempt.startUrl).build()).execute().use { it.header("location")!! }
        runBlocking { OwnerApi(signedIn.origin).redeem(attempt, (attempt.read(callback) as OwnerSignInAttempt.Result.Code).code, "tablet", "Tablet") }
        sheet("account")
        until { compose.onAllNodes(hasText("Tablet"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // The rows' sign-outs come in the list's order, this device first; the account's own follows.
        compose.onAllNodesWithText(text(R.string.settings_sign_out), useUnmergedTree = true)[1].performScrollTo().performClick()
        until { compose.onAllNodes(hasText("Tablet"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        // Signing another device out must leave this one signed in.
        assertTrue(app.account.account.value is Account.SignedIn)
    }

    /**
     * FileImageDecoder is installed as a shadow for this test only.
     */
    @Test @Config(shadows = [FileImageDecoder::class])
    fun aChosenPictureIsUploadedAsASquareJpegAndShown() {
        // Faces keeps pictures for the process: start, as a fresh one does, knowing none of the owner's.
        runBlocking { Faces.pictures.forget(owner.email) }
        // A 90 by 60 PNG, wider than it is tall, written to the cache.
        val file = File(app.cacheDir, "me.png").also { Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) }
        compose.setContent {
            // The sheet's picker launch goes through Picker, which hands back this file's URI in
            // place of a real picker.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides Picker(Uri.fromFile(file))) {
                StarlingsTheme { SettingsSheet(app.account, {}, {}, "account") }
            }
        }
        until { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasText(text(R.string.account_picture_choose)), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        tap(text(R.string.account_picture_choose))
        // The service keeps avatars under the lowercased email, so lookups lowercase it too.
        until { compose.mainClock.advanceTimeByFrame(); signedIn.control.team.avatars[owner.email.lowercase()] != null }
        // ImageIO picks a reader from the bytes themselves, so the format is the one actually
        // uploaded, whatever it is called.
        val uploaded = ImageIO.getImageReaders(ImageIO.createImageInputStream(signedIn.control.team.avatars.getValue(owner.email.lowercase()).inputStream())).next()
        assertEquals("jpeg", uploaded.formatName.lowercase())
        until { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasText(text(R.string.account_picture_visible)), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun thePictureIsRemovedFromTheAccountPage() {
        // The picture is on the stand-in, its version known as Team's roster tells it.
        signedIn.control.team.avatars[owner.email.lowercase()] =
            ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        runBlocking { Faces.pictures.remember(listOf(owner.email to 1L)) }
        sheet("account")
        until { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasText(text(R.string.account_picture_remove)), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        tap(text(R.string.account_picture_remove))
        // Only the owner's picture was stored, so an empty map means it was removed.
        until { compose.mainClock.advanceTimeByFrame(); signedIn.control.team.avatars.isEmpty() }
    }

    @Test
    fun workHidesAKindOfSubject() {
        sheet("work")
        until { compose.onAllNodes(hasText(text(R.string.settings_kind_organizations)), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        tap(text(R.string.settings_kind_organizations))
        // hiddenKinds may be null before anything is hidden; orEmpty counts that as none.
        until { signedIn.control.work.hiddenKinds.orEmpty().isNotEmpty() }
    }

    @Test
    fun theRoomRefusesRecordersOnceSwitchedOn() {
        sheet("room")
        // The switch is clicked only once it is both present and enabled.
        until { compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(isToggleable()).performClick()
        // True only when the service holds exactly one entry and it is true.
        until { signedIn.control.settings.refuseRecorders.values.singleOrNull() == true }
    }

    @Test
    fun anAgentIsPausedFromItsRow() {
        // One grant with READ scope, created at 1 and not yet paused.
        signedIn.control.settings.grants[owner.email] = mutableListOf(
            McpGrant("g1", "c1", "Claude", listOf(McpScope.READ), createdAt = 1),
        )
        sheet("account")
        until { compose.onAllNodes(hasText("Claude"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        tap("Claude")
        tap(text(R.string.account_agents_pause))
        // Pausing sets pausedAt on the service's copy of the grant.
        until { signedIn.control.settings.grants.getValue(owner.email).single().pausedAt != null }
        // The connector's address is copied for pasting into the agent.
        compose.onAllNodesWithText(text(R.string.account_copy), useUnmergedTree = true)[1].performScrollTo().performClick()
        // The second Copy button's text is checked against the signed-in origin on the clipboard's
        // first item.
        assertEquals(signedIn.origin, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun anAgentsCallsThatCantBeReadSaySo() {
        val grants = mutableListOf(McpGrant("g1", "c1", "Claude", listOf(McpScope.READ), createdAt = 1))
        signedIn.control.settings.grants[owner.email] = grants
        sheet("account")
        until { compose.onAllNodes(hasText("Claude"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // Gone from the server since the list was read, so its calls are refused.
        grants.clear()
        tap("Claude")
        // The service's error text is shown for the refused call.
        until { compose.onAllNodes(hasText("No such grant."), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // The no-calls message must not appear, so a failed read is not shown as an agent that has
        // made no calls.
        compose.onNodeWithText(text(R.string.account_agents_no_calls), useUnmergedTree = true).assertDoesNotExist()
    }

    @Test
    fun theChosenLanguageIsKeptByTheServer() {
        sheet("appearance")
        tap("português (Brasil)")
        // The service keeps the choice under the owner's email.
        until { signedIn.control.settings.languages[owner.email]?.language == InterfaceLanguage.PT_BR }
    }

    @Test
    fun theStoredLanguageIsAppliedAtLaunch() {
        signedIn.control.settings.languages[owner.email] = LanguagePreferenceResponse(InterfaceLanguage.PT_BR)
        // Applied once a launch: an earlier shell in this process has had its turn.
        LanguageLaunch.reset(app)
        compose.mainClock.autoAdvance = false
        compose.setContent { WorkspaceShell(app.account, {}, {}) }
        val locales = app.getSystemService(LocaleManager::class.java)!!
        try {
            // Each poll moves the clock 100 ms until LocaleManager reports exactly "pt-BR".
            until { compose.mainClock.advanceTimeBy(100); locales.applicationLocales.toLanguageTags() == "pt-BR" }
        } finally {
            // Reset again, so any later shell in this process applies its language afresh.
            LanguageLaunch.reset(app)
        }
    }

    @Test
    fun theAppIconIsChosenOnTheAppearancePage() {
        sheet("appearance")
        compose.onNodeWithContentDescription(text(R.string.app_icon_label, text(R.string.app_icon_black_white_detail))).performScrollTo().performClick()
        // The choice is read back from the app, not from the screen.
        assertEquals(AppIconChoice.BLACK_BACKGROUND_WHITE_MARK, AppIconChoice.current(app))
    }

    @Test
    fun theCallsPageSaysHowCallsRun() {
        sheet("calls")
        compose.onNodeWithText(text(R.string.settings_background_audio), useUnmergedTree = true).assertExists()
    }

    @Test
    fun meetingWarningsAreSwitchedOff() {
        // Warnings start enabled; one tap on the switch turns them off.
        assertTrue(MeetingWarnings.enabled(app))
        sheet("notifications")
        tap(text(R.string.settings_meeting_warning))
        assertFalse(MeetingWarnings.enabled(app))
    }

    @Test
    fun theIndexOpensAPage() {
        sheet(null)
        tap(text(R.string.settings_page_calendar))
        compose.onNodeWithText(text(R.string.settings_cal_sources), useUnmergedTree = true).assertExists()
    }

    @Test
    fun backOnAPageReturnsToTheIndex() {
        sheet("calls")
        // The Back key, to the sheet's window.
        val window = (compose.onNodeWithText(text(R.string.settings_background_audio), useUnmergedTree = true).fetchSemanticsNode().root as ViewRootForTest).view.rootView
        // A key press is a down event followed by an up event, both sent to the root view.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { window.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        compose.onNodeWithText(text(R.string.settings_page_calendar), useUnmergedTree = true).assertExists()
    }

    @Test
    fun calendarSourcesSayAnAddressCantBeReadAndAskForThePhonesCalendars() {
        sheet("calendar")
        tap(text(R.string.settings_cal_sources))
        // A file URI to a file that does not exist, so reading the calendar at it fails.
        compose.onNodeWithContentDescription(text(R.string.cal_subscription_placeholder)).performScrollTo().performTextInput(File(app.cacheDir, "none.ics").toURI().toString())
        tap(text(R.string.cal_add))
        until { compose.mainClock.advanceTimeByFrame(); compose.onAllNodes(hasText("Couldn’t read a calendar at that address")).fetchSemanticsNodes().isNotEmpty() }
        // Dismissing the error dialog lets the next control be reached.
        compose.onNodeWithText(text(R.string.cal_ok)).performClick()
        tap(text(R.string.cal_include_local))
        // Passes once the activity has requested READ_CALENDAR among its permissions.
        until { compose.mainClock.advanceTimeByFrame(); shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.READ_CALENDAR) == true }
    }

    @Test
    fun aWorkspaceIsAddedThenLeftForTheFirstAndRemoved() {
        // A second control service on its own origin, to add as another workspace.
        val other = ControlService()
        val otherOrigin = other.start()
        try {
            sheet(null)
            tap(text(R.string.workspaces_add))
            compose.onNodeWithContentDescription(text(R.string.workspace_address)).performTextInput(otherOrigin)
            until { compose.onAllNodes(hasText(text(R.string.workspace_continue_sign_in)), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            tap(text(R.string.workspace_continue_sign_in))
            // The browser's part of the sign-in: the flow starts it in a Compose coroutine, so the clock moves.
            lateinit var start: Intent
            // The sign-in start is captured as the app's next started activity, its data being the
            // URL to fetch.
            until { compose.mainClock.advanceTimeByFrame(); shadowOf(app).nextStartedActivity?.also { start = it } != null }
            val browser = OkHttpClient.Builder().followRedirects(false).build()
            // The browser's redirect Location is handed to the app as the callback that finishes
            // sign-in.
            app.handleCallback(browser.newCall(Request.Builder().url(start.dataString!!).build()).execute().use { it.header("location")!! })
            // Done once the added workspace is current and has its own session.
            until { compose.mainClock.advanceTimeByFrame(); app.workspaces.current.value.webOrigin == otherOrigin && app.hasSession(app.workspaces.current.value) }
            // Back to the first workspace from its row, then the added one removed from its menu.
            tap("Acme")
            until { compose.mainClock.advanceTimeByFrame(); app.workspaces.current.value.webOrigin == signedIn.origin }
            // Long-pressing the last node with this text opens that row's menu.
            compose.onAllNodesWithText("Starlings", useUnmergedTree = true).onLast().performTouchInput { longClick() }
            tap(text(R.string.workspaces_remove))
            until { app.workspaces.known.value.none { it.webOrigin == otherOrigin } }
        } finally {
            // The second service is stopped even when the test fails.
            other.stop()
        }
    }
}
