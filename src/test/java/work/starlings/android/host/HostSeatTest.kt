/*
 * Moves the host seat of one meeting between two devices of the same signed-in member, checking
 * each RoomHost's state and the seat record on the service. phone hosts first on the default
 * client. tablet is a second sign-in whose client (first) and credentials (second) build other
 * hosts or a guest call. Every wait polls with until, and stop closes stand, which leaves its
 * sessions and stops the service.
 */
package work.starlings.android.host

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.call.until

/** The host seat moving between the member's devices, and an offer answered from a guest call. */
@RunWith(RobolectricTestRunner::class)
class HostSeatTest {
    private val stand = HostStandIn()
    private val phoneCall = stand.session()
    private val phone = stand.hosting(stand.host(media = phoneCall))
    private val tablet = stand.device("tablet")

    @After fun stop() = stand.close()

    /**
     * Local state and the service must agree, so a move seen on only one side does not count as
     * holding.
     */
    private fun holds(host: RoomHost) = host.state.value.holdsHost && stand.seat(host).host == host.state.value.ownIdentity

    @Test fun theHostOffersTheSeatToItsOtherDeviceWhichTakesIt() {
        val other = stand.hosting(stand.host(client = tablet.first))
        assertTrue(other.state.value.isCompanion)
        // Targets come from the phone call's tiles, which fill only after the tablet's media has
        // joined, hence the wait.
        until { HostTargets.from(phoneCall.ui.value.tiles).isNotEmpty() }
        val target = HostTargets.from(phoneCall.ui.value.tiles).single()
        assertEquals(HostTarget(other.state.value.ownIdentity!!, "Robin Starling", "Android"), target)
        phone.offerHost(target.identity, target.name)
        until { holds(other) && phone.state.value.isCompanion }
        // After a completed move, no offer is left pending on the seat.
        assertNull(stand.seat(phone).pending)
    }

    @Test fun aCompanionTakesTheSeatAndTheHolderHandsItOver() {
        val other = stand.hosting(stand.host(client = tablet.first))
        other.takeHost()
        until { holds(other) && phone.state.value.isCompanion }
    }

    @Test fun aVacantSeatIsClaimedByTheCompanion() {
        val team = stand.hosting(stand.host(room = "team"))
        val other = stand.hosting(stand.host(room = "team", client = tablet.first))
        assertTrue(other.state.value.isCompanion)
        team.end()
        until { holds(other) }
    }

    @Test fun anOfferToSomeoneNotInTheMeetingFailsWithANotice() {
        // Offering to someone not in the meeting yields MoveFailed and leaves the seat with phone.
        phone.offerHost("nobody@org.example", "Nobody")
        until { phone.state.value.notice == HostNotice.MoveFailed }
        assertTrue(holds(phone))
    }

    @Test fun aGuestCallOnTheMembersOtherDeviceAcceptsAnOfferAndHostsFromThere() {
        val guest = stand.guest(phone, "Robin", member = tablet.second)
        val watch = HostOfferWatch()
        // The guest call feeds host messages into a HostOfferWatch along with its own identity, as
        // the app's prompt would.
        guest.onHostMessage = { watch.receive(it, guest.activeRoom?.localParticipant?.identity?.value) }
        phone.offerHost(tablet.second.email, "Robin")
        until { watch.state.value.from != null }
        assertEquals("Robin Starling", watch.state.value.from)
        val (room, meetingId) = guest.activeMeeting!!
        // Answering yes returns the room to host, which next starts a claiming host there.
        assertEquals(room, stand.run { watch.answer(true, ClientHostApi(tablet.first), room, meetingId) })
        // As StarlingsApp.answerHostOffer goes on: the guest call is left, and hosting starts there.
        guest.leave()
        val next = stand.hosting(stand.host(room = room, client = tablet.first, claims = true))
        until { holds(next) && phone.state.value.isCompanion }
        // A second answer finds the offer closed, and the failure is kept for the prompt.
        assertNull(stand.run { watch.answer(true, ClientHostApi(tablet.first), room, meetingId) })
        assertTrue(watch.state.value.failure != null)
    }
}
