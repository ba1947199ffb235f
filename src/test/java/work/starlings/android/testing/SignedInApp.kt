package work.starlings.android.testing

import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.Closeable
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import work.starlings.android.Account
import work.starlings.android.StarlingsApp
import work.starlings.android.StarlingsWorkspace
import work.starlings.android.call.until
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.device.AndroidKeyStore

/**
 * The app signed in to the stand-in control service as a user does it: the workspace chosen by
 * its address, sign-in started, the browser's part (following the start page to the callback)
 * played here, and the callback handed back to the app. Close it to stop the service.
 */
class SignedInApp : Closeable {
    val control = ControlService()
    val origin = control.start()
    val app: StarlingsApp = ApplicationProvider.getApplicationContext()
    private val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    init {
        AndroidKeyStore.install()
        // Robolectric's own runner starts no manifest providers (DeviceStart does, a fresh process a test):
        // WorkManager's test driver runs the widgets' refresh at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        app.enter(StarlingsWorkspace(origin, origin, "Acme"), announce = false)
        val activity = screen.get()
        app.account.signIn(activity)
        val start = shadowOf(activity).nextStartedActivity.data.toString()
        val browser = OkHttpClient.Builder().followRedirects(false).build()
        val callback = browser.newCall(Request.Builder().url(start).build()).execute().use { it.header("location")!! }
        app.handleCallback(callback)
        until { app.account.account.value is Account.SignedIn }
    }

    // The screen is closed too: the process lifecycle counts the started activities across tests.
    override fun close() {
        screen.pause().stop().destroy()
        control.stop()
    }
}
