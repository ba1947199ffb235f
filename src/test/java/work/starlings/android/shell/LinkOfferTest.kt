/*
 * Starts a second ControlService, so its links belong to a workspace other than the app's current
 * one, and opens one through StarlingsApp.openLink. offered waits until linkOffer is set and
 * returns it. Accepting must move the account to the other origin and leave the link for
 * takeCarried. Dismissing must clear the offer and keep the original workspace.
 */
package work.starlings.android.shell

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.StarlingsApp
import work.starlings.android.call.until
import work.starlings.stubs.control.ControlService

/** A link of another workspace is offered; accepting switches there and carries the link over, dismissing drops it. */
@RunWith(RobolectricTestRunner::class)
class LinkOfferTest {
    private val app = ApplicationProvider.getApplicationContext<StarlingsApp>()
    private val other = ControlService()
    private val origin = other.start()
    private val link = "$origin/room/robin"

    @After fun stop() = other.stop()

    private fun offered(): StarlingsApp.LinkOffer {
        // The callback fails the test if the app treats the link as belonging to the active
        // workspace.
        app.openLink(link) { error("not on the active workspace") }
        // The offer is set asynchronously, so it is polled for before it is read.
        until { app.linkOffer.value != null }
        return app.linkOffer.value!!
    }

    @Test fun acceptingSwitchesAndCarriesTheLink() {
        assertEquals(origin, offered().workspace.webOrigin)
        app.acceptLinkOffer()
        assertEquals(origin, app.account.workspace.webOrigin)
        // takeCarried returns the link that was held across the switch.
        assertEquals(link, app.workspaces.takeCarried())
    }

    @Test fun dismissingDropsTheOffer() {
        offered()
        app.dismissLinkOffer()
        assertNull(app.linkOffer.value)
        // The app is still on the workspace it started on.
        assertEquals("https://workspace.example", app.account.workspace.webOrigin)
    }
}
