package work.starlings.android.settings

import android.os.Looper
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

    init {
        AndroidKeyStore.install()
        // Robolectric starts no manifest providers: WorkManager (the widgets' refresh) is set up here.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        app.enter(StarlingsWorkspace(origin, origin, "Acme"), announce = false)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        app.account.signIn(activity)
        val start = shadowOf(activity).nextStartedActivity.data.toString()
        val browser = OkHttpClient.Builder().followRedirects(false).build()
        val callback = browser.newCall(Request.Builder().url(start).build()).execute().use { it.header("location")!! }
        app.handleCallback(callback)
        until { app.account.account.value is Account.SignedIn }
    }

    /** Runs the main looper until [done], within a few seconds. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    override fun close() = control.stop()
}
