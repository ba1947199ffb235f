/*
 * Signs in against a ControlService started for each test, with AndroidKeyStore installed. signIn
 * looks the workspace up by origin, enters it and starts sign-in from a bare ComponentActivity. It
 * then fetches the started URL without following redirects, so the location header becomes the
 * callback handed to the app. It waits until the account leaves SigningIn, so tests read a settled
 * SignedIn or Failed state. Closing the tab with no callback must instead leave SignedOut.
 */
package work.starlings.android.shell

import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.Account
import work.starlings.android.R
import work.starlings.android.StarlingsApp
import work.starlings.android.call.until
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.device.AndroidKeyStore

/** A workspace added by its address, signed in through the Custom Tab and callback, and signed out (jobs 2, 3, 5; renewal runs in StartTest). */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = ApplicationProvider.getApplicationContext<StarlingsApp>()
    private val control = ControlService()
    /**
     * The key store is installed as the service starts, before any test signs in.
     */
    private val origin = control.start().also { AndroidKeyStore.install() }
    private val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @After fun stop() = control.stop()

    /** Looks the stand-in up by its address, enters it and plays the browser for the sign-in. */
    private fun signIn() {
        val workspace = runBlocking { app.directory.lookUp(origin) }
        assertTrue(app.enter(workspace))
        app.account.signIn(screen)
        val start = shadowOf(screen).nextStartedActivity.dataString!!
        // Redirects are not followed, so the location header, the app's callback URL, can be read
        // rather than fetched.
        val browser = OkHttpClient.Builder().followRedirects(false).build()
        val callback = browser.newCall(Request.Builder().url(start).build()).execute().use { it.header("location")!! }
        // handleCallback must accept the callback URL taken from the redirect.
        assertTrue(app.handleCallback(callback))
        // The callback completes sign-in asynchronously, so the test polls until SigningIn ends
        // before reading the state.
        until { app.account.account.value !is Account.SigningIn }
    }

    @Test fun addsTheStandInByAddressSignsInAndOut() {
        signIn()
        assertEquals("robin@org.example", (app.account.account.value as Account.SignedIn).email)
        assertTrue(app.hasSession(app.account.workspace))
        app.account.signOut()
        assertFalse(app.hasSession(app.account.workspace))
        // Sign-out shows on the service once the first member's device list is empty, which
        // happens asynchronously.
        until { control.sessions.devices(control.members.first(), null).devices.isEmpty() }
    }

    @Test fun someoneNotInvitedIsToldSo() {
        // Signing in as an owner who is not a member ends in Failed with the not-invited message.
        control.signInAs = ControlService.Owner("owner-kit", "kit@elsewhere.test", "Kit")
        signIn()
        assertEquals(app.getString(R.string.sign_in_not_invited), (app.account.account.value as Account.Failed).message)
    }

    @Test fun closingTheTabResetsTheSignIn() {
        val workspace = runBlocking { app.directory.lookUp(origin) }
        app.enter(workspace)
        app.account.signIn(screen)
        // The app resumes without a callback, as when the tab is closed, and the account resets to
        // SignedOut.
        app.resumedWithoutCallback()
        assertEquals(Account.SignedOut, app.account.account.value)
    }
}
