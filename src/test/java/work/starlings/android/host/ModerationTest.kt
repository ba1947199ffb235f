/*
 * Checks the host's moderation calls end to end. A host starts a meeting and a guest joins. Each
 * test then sends one request through ClientMeetingOwnerApi and waits for the guest's session to
 * show its effect: a notice naming who acted, a muted mic, lowered hands or an ended call. Fields
 * initialise in declaration order, so room, meeting id and the guest's identity are read after
 * stand.hosting and stand.guest have returned.
 */
package work.starlings.android.host

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.CallState
import work.starlings.android.R
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.call.until

/** The host mutes, stops a share of, removes a guest and lowers every hand. */
@RunWith(RobolectricTestRunner::class)
class ModerationTest {
    private val stand = HostStandIn()
    private val hostCall = stand.session()
    /**
     * hostCall is kept so the host's own view of the tiles can be checked.
     */
    private val host = stand.hosting(stand.host(media = hostCall))
    private val guest = stand.guest(host, "Bea")
    private val api = ClientMeetingOwnerApi(stand.signed.client)
    private val room = host.state.value.room!!
    private val meetingId = host.state.value.meetingId!!
    /**
     * The guest's participant identity in its live room is what every moderation call targets.
     */
    private val bea = guest.activeRoom!!.localParticipant.identity!!.value
    /**
     * by is the first member's name, which the guest's notices quote as the one who acted.
     */
    private val by = stand.control.members.first().name

    @After fun stop() = stand.close()

    /**
     * Returns the latest notice text of the guest's meeting, or null while there is no meeting or
     * no notice.
     */
    private fun notice() = guest.meeting.value?.notice?.value

    @Test fun theHostMutesAGuestAndStopsTheirShare() {
        guest.setMic(true)
        until { guest.activeRoom!!.localParticipant.isMicrophoneEnabled() }
        // A host holding the seat may moderate a participant who is not local.
        assertTrue(Moderation.canModerate(host.state.value.holdsHost, isLocal = false))
        stand.run { api.mute(room, meetingId, bea) }
        until { notice() == stand.app.getString(R.string.notice_muted, by) }
        // Checked once the notice has arrived; by then the mute has reached the guest's
        // microphone.
        assertFalse(guest.activeRoom!!.localParticipant.isMicrophoneEnabled())
        stand.run { api.stopScreenShare(room, meetingId, bea) }
        until { notice() == stand.app.getString(R.string.notice_screen_stopped, by) }
    }

    @Test fun theHostLowersEveryRaisedHand() {
        guest.meeting.value!!.setHand(true)
        // The raised hand is first seen on the host's tiles, so the check after lowering can't
        // pass on a hand that never rose.
        until { hostCall.ui.value.tiles.count { it.handRaisedAt != null } == 1 }
        stand.run { api.lowerAllHands(room, meetingId) }
        until { hostCall.ui.value.tiles.none { it.handRaisedAt != null } && !guest.ui.value.handRaised }
    }

    @Test fun theHostRemovesAGuest() {
        stand.run { api.remove(room, meetingId, bea) }
        until { guest.state.value is CallState.Ended }
        // The ended reason is the app's removal string, not the service's wording.
        assertEquals(stand.app.getString(R.string.ended_removed), (guest.state.value as CallState.Ended).reason)
    }

    @Test fun aDeviceWithoutTheSeatCannotModerate() {
        // A client for a second device, "tablet", which does not hold the host seat; the service
        // answers 403 Forbidden.
        val companion = ClientMeetingOwnerApi(stand.device("tablet").first)
        val refused = stand.run { runCatching { companion.mute(room, meetingId, bea) }.exceptionOrNull() }
        assertEquals(403, (refused as StarlingsApiError.Service).status)
    }
}
