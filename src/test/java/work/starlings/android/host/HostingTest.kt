/*
 * Drives a hosted meeting's life against HostStandIn. Each test builds a host with stand.host and
 * starts it. stand.hosting is used wherever the start should succeed, and start() is called
 * directly where it should fail. The test then polls the host's state flow with until, waiting for
 * a phase or flag to change. It also reads the control service and the seat registry directly to
 * confirm what the service recorded: the seat's host, its ended flag and the room's current
 * meeting. A fresh stand per test keeps rooms, seats and guests from carrying over.
 */
package work.starlings.android.host

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.CallState
import work.starlings.android.call.until
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.HostDevice
import work.starlings.contracts.MeetingKind
import work.starlings.stubs.control.calls
import work.starlings.stubs.control.roomSlug

/** Starting, keeping and ending a hosted meeting (jobs 1, 4 and 7). */
@RunWith(RobolectricTestRunner::class)
class HostingTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own stand and service
     * state.
     */
    private val stand = HostStandIn()

    /**
     * Runs after every test, passed or failed, so the stand is released even when an assertion
     * throws.
     */
    @After fun stop() = stand.close()

    @Test fun hostsOwnRoomWithTheSeatAndMediaInTheRoom() {
        val host = stand.hosting()
        val state = host.state.value
        // The default host lands in the room named by the first member's slug, its own room, which
        // is the case where exitEndsMeeting is true.
        assertEquals(roomSlug(stand.control.members.first()), state.room)
        assertTrue(state.holdsHost)
        assertTrue(state.exitEndsMeeting)
        val seat = stand.seat(host)
        assertEquals(state.ownIdentity, seat.host)
        // Polled rather than asserted, since the host's identity shows on the relay only once the
        // media connection has been made.
        until { state.ownIdentity in stand.control.calls.relay.identities(seat.meeting.livekitRoom) }
        // The session door is awaited the same way; it opens after hosting starts, not as part of
        // it.
        until { host.lobby.state.value.sessionDoorOpen }
    }

    @Test fun aMeetingAboutASubjectIsFiledAsItStarts() {
        // MeetingFiling.about with subject kind "project" must come out as MeetingKind.PROJECT on
        // the seat's category, with the id and title passed through unchanged.
        val host = stand.hosting(stand.host(filing = MeetingFiling.about(CrmSubjectKind("project"), "p-7", "Roof repair")))
        val category = stand.seat(host).category
        assertEquals(MeetingKind.PROJECT, category.meetingKind)
        assertEquals("p-7", category.projectId)
        assertEquals("Roof repair", category.subjectTitle)
        // Filing that succeeds leaves no notice on the host state.
        assertNull(host.state.value.notice)
    }

    @Test fun aRefusedStartFails() {
        // The test expects the service to refuse hosting this room.
        val host = stand.host(room = "nobody-here")
        // start() is called directly rather than through stand.hosting, since this start is
        // expected to fail.
        host.start()
        until { host.state.value.phase == HostPhase.FAILED }
        // Only the fixed prefix of the failure text is checked, leaving whatever detail follows
        // unchecked.
        assertTrue(host.state.value.failure!!.startsWith("Couldn’t start your room"))
    }

    @Test fun aRoomWhoseMediaIsRefusedFailsWithTheReason() {
        // refused delegates every HostApi call to api except hostSession.
        val api = ClientHostApi(stand.signed.client)
        // The room's relay refuses a token it never granted, so the media's connect fails.
        val refused = object : HostApi by api {
            // The granted session is kept but its participant token replaced, so the service call
            // succeeds and only the media's connect can fail.
            override suspend fun hostSession(device: HostDevice, room: String?) = api.hostSession(device, room)
                .let { it.copy(connection = it.connection.copy(participantToken = "not-granted")) }
        }
        val host = stand.host(api = refused)
        host.start()
        // Waits for either terminal phase so that a run that ends instead of failing still stops
        // waiting, then asserts which one it was.
        until { host.state.value.phase == HostPhase.FAILED || host.state.value.phase == HostPhase.ENDED }
        assertEquals(HostPhase.FAILED, host.state.value.phase)
        // The relay's close reason is surfaced verbatim as the failure.
        assertEquals("relay closed: refused", host.state.value.failure)
    }

    @Test fun theHeartbeatRenewsTheLeaseAndALapseIsFlagged() {
        // skew shifts the clock the host reads, letting the test jump past the lease without
        // really waiting.
        var skew = 0L
        val host = stand.hosting(stand.host(clock = { System.currentTimeMillis() + skew }))
        // first is the seat's lease expiry when hosting starts; a later heartbeat must push the
        // host state's expiry beyond it.
        val first = stand.seat(host).leaseUntil
        until { host.state.value.leaseExpiresAtMs!! > first }
        // Beats stop reaching the service; once the lease has run out it shows.
        stand.control.dropNext = Int.MAX_VALUE
        // 60 × 60,000 ms is one hour of skew, which the test takes to reach past the last renewed
        // expiry and so raise leaseLapsed.
        skew = 60 * 60_000L
        until { host.state.value.leaseLapsed }
    }

    @Test fun endingOwnMeetingClosesTheRoomFinalizesAndAsksForFiling() {
        // ended records the room and meeting id that the onEnded callback receives.
        var ended: Pair<String, String>? = null
        val host = stand.hosting(stand.host(onEnded = { room, id -> ended = room to id }))
        val guest = stand.guest(host, "Bea")
        // Captured before end(), to compare with what the callback reports afterwards.
        val meeting = host.state.value.room!! to host.state.value.meetingId!!
        host.end()
        // Both the host's phase and the guest's call must reach their ends, since ending one's own
        // meeting closes it for guests too.
        until { host.state.value.phase == HostPhase.ENDED && guest.state.value is CallState.Ended }
        assertEquals(meeting, ended)
        // The seat is marked ended and, on the next line, the room is left without a current
        // meeting.
        assertTrue(stand.seats.seats.getValue(meeting.second).ended)
        assertNull(stand.control.calls.room(meeting.first)!!.meeting)
    }

    @Test fun inTheTeamRoomLeavingKeepsTheMeetingAndEndForEveryoneEndsIt() {
        // In the room "team", leaving does not end the meeting, and the host is offered a separate
        // end for everyone.
        val host = stand.hosting(stand.host(room = "team"))
        assertFalse(host.state.value.exitEndsMeeting)
        assertTrue(host.state.value.offersEndForEveryone)
        val seat = stand.seat(host)
        val guest = stand.guest(host, "Bea")
        host.end()
        until { host.state.value.phase == HostPhase.ENDED }
        // After the host leaves, the seat stays open with no host and the guest is still in the
        // call.
        assertFalse(seat.ended)
        assertNull(seat.host)
        assertEquals(CallState.InCall, guest.state.value)
        // A second host takes the same vacant seat and ends it for everyone, which ends the seat
        // that was read earlier and the guest's call with it.
        val again = stand.hosting(stand.host(room = "team"))
        again.endForEveryone()
        until { seat.ended && guest.state.value is CallState.Ended }
    }

    @Test fun leavingAColleaguesRoomHandsTheSeatOver() {
        // Adds a second member, so that roomSlug gives a room owned by someone other than the
        // first member, whose room the host holds by default.
        val colleague = work.starlings.stubs.control.ControlService.Owner("owner-sam", "sam@org.example", "Sam Starling")
        stand.control.members += colleague
        val host = stand.hosting(stand.host(room = roomSlug(colleague)))
        // Hosting someone else's room is flagged as a colleague's room, and leaving it must not
        // end the meeting.
        assertTrue(host.state.value.colleaguesRoom)
        assertFalse(host.state.value.exitEndsMeeting)
        val seat = stand.seat(host)
        host.end()
        until { host.state.value.phase == HostPhase.ENDED }
        // Leaving clears the seat's host without ending it, so the colleague's room still has its
        // meeting.
        assertNull(seat.host)
        assertFalse(seat.ended)
        assertTrue(stand.control.calls.room(roomSlug(colleague))!!.meeting != null)
    }
}
