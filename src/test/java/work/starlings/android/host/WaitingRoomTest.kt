/*
 * Covers the host's waiting room. Guests knock by joining the room link with a fresh session, and
 * the test waits until the host's lobby state lists them. It then admits, denies or closes the
 * door through the pulse helpers or host.admit. KeepNoticeGate is not involved; KnockNoticeGate is
 * stepped by hand with host and lobby state, to show when a background notice is posted, kept or
 * withdrawn. A recording guest is made by posting a join request to the service over plain OkHttp.
 */
package work.starlings.android.host

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.CallState
import work.starlings.android.R
import work.starlings.android.RoomLink
import work.starlings.android.call.until
import work.starlings.android.ui.HapticPulse

/** The waiting room as the host sees it: knocks, decisions, the sender of a recording, the door. */
@RunWith(RobolectricTestRunner::class)
class WaitingRoomTest {
    private val stand = HostStandIn()
    private val host = stand.hosting()

    @After fun stop() = stand.close()

    /**
     * Joins with mic and camera off and returns the guest only after its knock shows in the host's
     * lobby, so callers can look up its request at once.
     */
    private fun knock(name: String) = stand.session().also { guest ->
        guest.join(RoomLink.parse("${stand.origin}/room/${host.state.value.room}")!!, name, "${name.lowercase()}@example.org", mic = false, camera = false)
        until { host.lobby.state.value.waiting.any { it.name == name } }
    }

    /**
     * Throws NoSuchElementException if no waiting request has that name.
     */
    private fun request(name: String) = host.lobby.state.value.waiting.first { it.name == name }

    @Test fun knocksAreAnnouncedAndTheHostLetsOneInAndTurnsOneAway() {
        val bea = knock("Bea")
        val cy = knock("Cy")
        // knockCount counts both knocks, and waiting lists them in the order they knocked.
        until { host.lobby.state.value.knockCount == 2 }
        assertEquals(listOf("Bea", "Cy"), host.lobby.state.value.waiting.map { it.name })
        val pulse = HapticPulse()
        stand.run { admitAndPulse(pulse, host, request("Bea"), androidx.compose.runtime.mutableStateMapOf()) }
        stand.run { denyAndPulse(pulse, host, request("Cy")) }
        // The admitted guest reaches InCall and the declined one Ended.
        until { bea.state.value == CallState.InCall && cy.state.value is CallState.Ended }
        // The declined guest's reason is the app's declined string.
        assertEquals(stand.app.getString(R.string.ended_declined), (cy.state.value as CallState.Ended).reason)
        assertTrue(host.lobby.state.value.waiting.isEmpty())
    }

    @Test fun aKnockInTheBackgroundIsPostedOnceAndWithdrawnInTheForeground() {
        val gate = KnockNoticeGate()
        // With nobody waiting and the app in the background, there is nothing to post.
        assertEquals(KnockNoticeGate.Action.Keep, gate.step(host.state.value, host.lobby.state.value, foreground = false))
        knock("Bea")
        until { host.lobby.state.value.knockCount == 1 }
        // The first background step after a knock posts the knocker's name and count 1. The next
        // step with the same knock keeps it, so it is posted once.
        assertEquals(KnockNoticeGate.Action.Post("Bea", 1), gate.step(host.state.value, host.lobby.state.value, foreground = false))
        assertEquals(KnockNoticeGate.Action.Keep, gate.step(host.state.value, host.lobby.state.value, foreground = false))
        // Coming to the foreground withdraws the posted notice.
        assertEquals(KnockNoticeGate.Action.Withdraw, gate.step(host.state.value, host.lobby.state.value, foreground = true))
    }

    @Test fun aRecordingGuestIsLetInOnlyForSomeoneChosen() {
        val room = host.state.value.room
        // The join request is sent without the signed-in client, asking to record.
        OkHttpClient().newCall(
            Request.Builder().url("${stand.origin}/api/rooms/$room/join-requests")
                .post("""{"name":"Notes bot","recording":true}""".toRequestBody("application/json".toMediaType())).build(),
        ).execute().close()
        // Waits for people, whose first entry's email serves as the sender below.
        until { host.lobby.state.value.people.isNotEmpty() }
        val bot = request("Notes bot")
        // canAdmit refuses a recording guest without a sender and accepts it once one is given.
        assertFalse(LobbyWatch.canAdmit(bot, null))
        // The service refuses it without a sender, and the waiting room says why.
        assertFalse(stand.run { host.admit(bot.id).await() })
        // unavailable carries the reason text from the refused admit.
        assertEquals("Choose who the recording is for.", host.lobby.state.value.unavailable)
        val sender = host.lobby.state.value.people.first().email
        assertTrue(LobbyWatch.canAdmit(bot, sender))
        assertTrue(stand.run { host.admit(bot.id, sender).await() })
        // The service records the chosen sender against the bot's request id.
        assertEquals(sender, stand.seats.onBehalfOf[bot.id])
    }

    @Test fun theHostClosesTheSessionDoor() {
        // The door must be seen open first, so the test can't pass on a door that never opened.
        until { host.lobby.state.value.sessionDoorOpen }
        stand.run { closeDoorAndPulse(HapticPulse(), host) }
        assertFalse(host.lobby.state.value.sessionDoorOpen)
        // Both the lobby state and the seat show the door closed right after the call returns.
        assertFalse(stand.seat(host).doorOpen)
    }

    @Test fun decisionsNeedHosting() {
        knock("Bea")
        val bea = request("Bea")
        host.end()
        until { host.state.value.phase == HostPhase.ENDED }
        // Once hosting has ended, admitting a request the lobby had listed returns false.
        assertFalse(stand.run { host.admit(bea.id).await() })
    }
}
