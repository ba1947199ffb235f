/*
 * Checks what keeps a joined call alive on the device: the CallService started on joining and
 * stopped on leaving, where its notification leads, pausing the camera while an activity is
 * stopped, and ending a call that a later session finds unfinished. joined() knocks on the stand's
 * link, admits the knock and waits for InCall, so each test starts inside a call. Runs under
 * DeviceStart instead of the plain Robolectric runner.
 */
package work.starlings.android.call

import androidx.activity.ComponentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import work.starlings.android.CallService
import work.starlings.android.CallSession
import work.starlings.android.CallState
import work.starlings.android.MainActivity
import work.starlings.android.R
import work.starlings.stubs.DeviceStart

@RunWith(DeviceStart::class)
class KeepAliveTest {
    private val stand = CallStandIn()

    @After fun stop() = stand.close()

    /**
     * camera chooses whether the local camera starts on, which only the background test needs.
     */
    private fun joined(camera: Boolean = false): CallSession = stand.session().also { session ->
        session.join(stand.link, "Bea", "bea@example.org", mic = false, camera = camera)
        stand.answerNext()
        until { session.state.value == CallState.InCall }
    }

    @Test fun aConnectedCallRunsAForegroundServiceUntilItEnds() {
        val session = joined()
        // Robolectric records the services the application starts; the next one taken is the one
        // the join started.
        val started = shadowOf(stand.app).nextStartedService
        assertEquals(CallService::class.java.name, started.component!!.className)
        // The service is built from the intent the app sent, then created and given a start
        // command with flags 0 and start id 1, so it posts its foreground notification.
        val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(stand.app.getString(R.string.notification_title), shadowOf(notification).contentTitle)
        session.leave()
        // Leaving the call stops the service, which shows as the next stopped-service intent.
        assertEquals(CallService::class.java.name, shadowOf(stand.app).nextStoppedService.component!!.className)
    }

    @Test fun theNoticeOpensMainActivityThroughTheLauncherAlias() {
        joined()
        val service = Robolectric.buildService(CallService::class.java, shadowOf(stand.app).nextStartedService).create().startCommand(0, 1).get()
        // Sending the notification's content intent records the activity it starts on the
        // application's shadow.
        shadowOf(service).lastForegroundNotification.contentIntent.send()
        val open = shadowOf(stand.app).nextStartedActivity.component!!
        // The started component may be an activity-alias; its targetActivity names the real class,
        // and a plain activity falls back to its own class name.
        assertEquals(MainActivity::class.java.name, stand.app.packageManager.getActivityInfo(open, 0).targetActivity ?: open.className)
    }

    @Test fun theCameraPausesInTheBackgroundAndComesBack() {
        val session = joined(camera = true)
        val local = session.activeRoom!!.localParticipant
        assertTrue(local.isCameraEnabled())
        // Taking any activity through pause and stop turns the local camera off, and start and
        // resume turn it back on.
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        screen.pause().stop()
        until { !local.isCameraEnabled() }
        screen.start().resume()
        until { local.isCameraEnabled() }
    }

    @Test fun aCallCutByProcessDeathEndsOnTheNextStart() {
        joined()
        // A new process makes a new session; the last one never ended its call.
        val next = stand.session()
        // That session starts already Ended, with the process-death reason.
        assertEquals(stand.app.getString(R.string.ended_process_death), (next.state.value as CallState.Ended).reason)
        // A further session is not Ended, so the cut call is reported only once.
        assertFalse(stand.session().state.value is CallState.Ended)
    }
}
