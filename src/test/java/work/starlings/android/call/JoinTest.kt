/*
 * Drives a guest's knock on a call room through CallSession's states under Robolectric. Each test
 * knocks with mic and camera off, then waits on session.state until it reaches Waiting, InCall,
 * Idle or Ended while the CallStandIn decides the knock. A new stand and session are made for each
 * test instance and closed after each test. Admission is checked both over the lobby socket and
 * after those sockets are closed.
 */
package work.starlings.android.call

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.CallState
import work.starlings.android.R
import work.starlings.android.RoomLink

@RunWith(RobolectricTestRunner::class)
class JoinTest {
    private val stand = CallStandIn()
    private val session = stand.session()

    @After fun stop() = stand.close()

    /**
     * Defaults to the stand's own link; the missing-room test passes a parsed link with the slug
     * "nobody" instead.
     */
    private fun knock(link: RoomLink.Parsed = stand.link) = session.join(link, "Bea Guest", "bea@example.org", mic = false, camera = false)

    @Test fun guestKnocksWaitsIsAdmittedAndJoins() {
        knock()
        until { session.state.value is CallState.Waiting }
        stand.answerNext()
        until { session.state.value == CallState.InCall }
        // Exactly one participant id in the room begins with "guest:", so the admitted knock
        // joined once.
        assertEquals(1, stand.inRoom().count { it.startsWith("guest:") })
    }

    @Test fun admissionArrivesByPollingOnceTheLobbySocketIsGone() {
        knock()
        // Waits until the lobby entry holds at least one socket, so closing them below removes a
        // live connection before the answer is given.
        until { session.state.value is CallState.Waiting && stand.calls.waiting(stand.slug).single().sockets.isNotEmpty() }
        stand.calls.waiting(stand.slug).single().sockets.forEach { it.close() }
        stand.answerNext()
        until { session.state.value == CallState.InCall }
    }

    @Test fun refusedKnockEndsAsDeclined() {
        knock()
        // The refusal is answered straight after the knock, without first waiting for Waiting.
        stand.answerNext(admit = false)
        until { session.state.value is CallState.Ended }
        val ended = session.state.value as CallState.Ended
        assertEquals(stand.app.getString(R.string.ended_declined), ended.reason)
        // A refusal ends the call marked as a failure, not as a normal end.
        assertTrue(ended.failure)
    }

    @Test fun cancelledKnockGoesBackAndClosesTheLobbySocket() {
        knock()
        until { session.state.value is CallState.Waiting && stand.calls.waiting(stand.slug).single().sockets.isNotEmpty() }
        session.cancelKnock()
        // cancelKnock has already set Idle when it returns; only the socket closing is awaited.
        assertEquals(CallState.Idle, session.state.value)
        until { stand.calls.waiting(stand.slug).single().sockets.isEmpty() }
    }

    @Test fun knockOnAMissingRoomEndsWithNoSuchRoom() {
        knock(RoomLink.Parsed("nobody", null))
        until { session.state.value is CallState.Ended }
        assertEquals(stand.app.getString(R.string.error_no_room), (session.state.value as CallState.Ended).reason)
    }
}
