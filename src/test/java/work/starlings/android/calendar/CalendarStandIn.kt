package work.starlings.android.calendar

import android.app.Application
import android.os.Looper
import android.provider.CalendarContract
import androidx.test.core.app.ApplicationProvider
import java.io.Closeable
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import work.starlings.android.OwnerAccount
import work.starlings.android.SharedWorkspacePrefs
import work.starlings.android.StarlingsWorkspace
import work.starlings.android.WorkspaceStore
import work.starlings.android.Workspaces
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.api.SignedInControl
import work.starlings.contracts.CalendarAndroidExchangeRequest
import work.starlings.stubs.device.CalendarProvider
import work.starlings.stubs.device.ContactsProvider

/**
 * The stand-in control service in-process with its first member signed in, that member's
 * [OwnerAccount] on the workspace (as the shell makes one), and the device's providers.
 */
internal class CalendarStandIn : Closeable {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val signedIn = SignedInControl(app)
    val control = signedIn.control
    val owner = control.members.first()
    val workspace = StarlingsWorkspace(signedIn.origin, signedIn.origin, "Starlings", publicWebOrigin = signedIn.origin)
    val account: OwnerAccount

    init {
        Workspaces.install(WorkspaceStore(SharedWorkspacePrefs(app, "workspaces"), development = true).also { it.choose(workspace) })
        account = OwnerAccount(app, workspace)
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts")
    }

    /** Google Calendar connected for the member, as the connect flow leaves it. */
    fun connectGoogle() = runBlocking {
        account.client.call(CalendarRoutes.connectAndroid(CalendarAndroidExchangeRequest("4/test/${System.nanoTime()}")))
    }

    override fun close() = signedIn.close()
}

/** Runs the main looper on, in steps of its clock, until [done]; the stand-in answers in between. */
internal fun until(seconds: Long = 60, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}
