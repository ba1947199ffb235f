/*
 * Runs CallScreen for sessions joined to the meeting that CallStandIn hosts, and checks that what
 * one side does reaches the other. The actions covered are mic, camera, chat, raised hands,
 * reactions, captions, images, link previews, host messages and leaving. joined() has each session
 * knock and the host admit it before the screen is composed for one of them. Outside clients
 * connect through LiveKit with grants from the relay. Link previews are served by a local HTTPS
 * MockWebServer whose certificate the preview reader is told to trust.
 */
package work.starlings.android.call

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.livekit.android.LiveKit
import io.livekit.android.room.track.DataPublishReliability
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.CallScreen
import work.starlings.android.CallSession
import work.starlings.android.CallState
import work.starlings.android.R
import work.starlings.contracts.HostMessageWire
import work.starlings.stubs.control.RoomRelay

@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * A fresh meeting for each test, closed in stop() after it.
     */
    private val stand = CallStandIn()

    @After fun stop() = stand.close()

    private fun joined(name: String): CallSession = stand.session().also { session ->
        session.join(stand.link, name, "${name.lowercase()}@example.org", mic = false, camera = false)
        stand.answerNext()
        until { session.state.value == CallState.InCall }
    }

    private fun text(id: Int) = stand.app.getString(id)

    /**
     * Matches by substring, so "Dee" also finds "Dee · iPad app".
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Taps the node whose content description is the string resource's text.
     */
    private fun tap(label: Int) = compose.onNodeWithContentDescription(text(label)).performClick()

    @Test fun theCallShowsWhoIsThereAndCarriesChatHandsMicAndLeave() {
        val bea = joined("Bea")
        val cy = joined("Cy")
        // Only Bea's screen is composed; the test checks Cy through Cy's session state.
        compose.setContent { CallScreen(bea) }
        until { shows("Cy") }
        tap(R.string.unmute)
        until { bea.ui.value.micOn }
        tap(R.string.camera_turn_on)
        // Checks both the screen state and the LiveKit room's local participant.
        until { bea.ui.value.cameraOn && bea.activeRoom!!.localParticipant.isCameraEnabled() }
        tap(R.string.chat)
        compose.onNodeWithContentDescription(text(R.string.chat_placeholder)).performTextInput("Hello Cy")
        tap(R.string.chat_send)
        // The message reaches Cy's chat with Bea as the sender.
        until { cy.meeting.value!!.chat.value.any { it.text == "Hello Cy" && it.from == "Bea" } }
        // Closes the chat panel so the hand button can be reached.
        compose.onNodeWithText(text(R.string.done)).performClick()
        tap(R.string.hand_raise)
        // The raised hand shows on Bea's screen and as a remote tile's raise time on Cy's side.
        until { shows(text(R.string.hand_raised)) && cy.ui.value.tiles.any { !it.isLocal && it.handRaisedAt != null } }
        tap(R.string.leave)
        until { bea.state.value is CallState.Ended }
        // left is true because Bea left the call herself.
        assertTrue((bea.state.value as CallState.Ended).left)
        // Only Cy is still in the room on the relay.
        until { stand.inRoom().size == 1 }
    }

    @Test fun aGuestOnAnIPadIsShownWithItsApp() {
        val bea = joined("Bea")
        compose.setContent { CallScreen(bea) }
        // A guest's app on an iPad, let in with its client in the metadata as the lobby exchange gives it.
        val tablet = LiveKit.create(stand.app)
        // The grant carries identity "guest:dee" and metadata naming an iOS tablet client that is
        // not registered.
        val grant = RoomRelay.Grant(stand.meeting.livekitRoom, "guest:dee", "Dee", """{"client":{"app":"ios","device":"tablet"},"registered":false}""")
        // Replacing the first "http" turns the origin into a ws or wss URL for the LiveKit
        // connect.
        runBlocking { tablet.connect(stand.origin.replaceFirst("http", "ws"), stand.calls.relay.grant(grant)) }
        until { shows("Dee") }
        // The tile label joins the name and the client's app.
        assertTrue(shows("Dee · iPad app"))
        tablet.disconnect()
    }

    @Test fun reactionsAndCaptionsReachTheScreen() {
        val bea = joined("Bea")
        val cy = joined("Cy")
        compose.setContent { CallScreen(bea) }
        tap(R.string.react)
        compose.onNodeWithText("🎉").performClick()
        // Bea's tapped reaction reaches Cy's flying reactions.
        until { cy.meeting.value!!.flying.value.any { it.emoji == "🎉" } }
        // The other way round: Cy's reaction has to show on Bea's screen.
        cy.meeting.value!!.react("👍")
        until { shows("👍") }
        // Captions come from a member of the workspace's identity domains, such as the host's captioner.
        val captioner = LiveKit.create(stand.app)
        // An identity shaped like an address in the org.example domain; the comment above gives
        // the rule it relies on.
        val grant = RoomRelay.Grant(stand.meeting.livekitRoom, "captions@org.example", "Captions")
        runBlocking {
            captioner.connect(stand.origin.replaceFirst("http", "ws"), stand.calls.relay.grant(grant))
            // One final caption segment spoken by Cy, sent reliably on the "captions.v1" topic.
            val packet = """{"version":1,"segment":{"id":"s1","speaker_name":"Cy","text":"good morning","is_final":true,"starts_at_ms":1}}"""
            captioner.localParticipant.publishData(packet.toByteArray(), DataPublishReliability.RELIABLE, "captions.v1")
        }
        tap(R.string.more)
        // The captioner's own tile is named "Captions" too; the menu item is the last one.
        compose.onAllNodesWithText(text(R.string.captions)).onLast().performClick()
        // The caption shows as speaker and text.
        until { shows("Cy: good morning") }
        captioner.disconnect()
    }

    /** A web page elsewhere, over https (the only links previewed), that the service reads for the preview; it answers [responses] in turn. */
    private fun page(vararg responses: MockResponse): MockWebServer {
        // One certificate, valid for localhost, is both served by the page and trusted by the
        // reader.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        // Swaps in a client that trusts only this certificate for the preview fetches.
        stand.calls.previewReader = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
        return MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
            responses.forEach(::enqueue)
            // Port 0 lets the system pick a free port on the loopback address.
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
    }

    /**
     * An HTML page whose title the preview shows.
     */
    private fun roofPlans() = MockResponse.Builder().setHeader("content-type", "text/html").body("<title>Roof plans</title>")

    @Test fun aChatImageAndALinksPreviewShowOnTheOtherSide() {
        val bea = joined("Bea")
        val cy = joined("Cy")
        // A 4 by 4 PNG sent by Bea as a chat image.
        val picture = File(stand.app.cacheDir, "dot.png").apply { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this) }
        bea.meeting.value!!.sendImage(Uri.fromFile(picture))
        val page = page(roofPlans().build())
        compose.setContent { CallScreen(cy) }
        // The image counts as one unread message for Cy, whose chat is still closed.
        until { cy.meeting.value!!.unread.value == 1 }
        // Opens the chat through the unread badge, described with the count 1.
        compose.onNodeWithContentDescription(stand.app.getString(R.string.chat_unread, 1)).performClick()
        bea.meeting.value!!.send("Plans: ${page.url("/plans")}")
        // Waits for both the image and the link preview's title on Cy's screen.
        until { compose.onAllNodes(hasContentDescription(text(R.string.chat_image))).fetchSemanticsNodes().isNotEmpty() && shows("Roof plans") }
        page.close()
    }

    @Test fun aLinksPreviewLeftWhileLoadingIsLookedUpAgain() {
        val meeting = joined("Bea").meeting.value!!
        // The first answer holds its headers back for a second and the second answers at once, so
        // the cancelled lookup and the retry get different responses.
        val page = page(roofPlans().headersDelay(1, TimeUnit.SECONDS).build(), roofPlans().build())
        val text = "Plans: ${page.url("/plans")}"
        runBlocking {
            // The bubble leaves the screen while the service still reads the page.
            val first = launch { meeting.linkPreview(text) }
            // Waits until the server has the request, so the cancel lands while the page is still
            // being read.
            while (page.requestCount == 0) delay(10)
            first.cancelAndJoin()
        }
        // The second lookup fetches again and gets the title, instead of coming back empty after
        // the cancelled one.
        assertEquals("Roof plans", runBlocking { meeting.linkPreview(text) }?.title)
        page.close()
    }

    @Test fun hostMessagesAreTakenFromTheServerOnly() {
        val bea = joined("Bea")
        val cy = joined("Cy")
        val heard = mutableListOf<HostMessageWire>()
        bea.onHostMessage = { heard += it }
        // A host message offered by Robin, in the wire format.
        val offer = """{"version":1,"type":"offered","from_name":"Robin"}""".toByteArray()
        // Cy sends the message as an ordinary participant; this copy must not reach Bea's handler.
        runBlocking { cy.activeRoom!!.localParticipant.publishData(offer, DataPublishReliability.RELIABLE, "host.v1") }
        // The relay publishes the same bytes on "host.v1" as the server.
        stand.calls.relay.publish(stand.meeting.livekitRoom, "host.v1", offer)
        until { heard.isNotEmpty() }
        // Idles another second so a late copy from Cy would have time to land before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Exactly one message was heard, the one from the relay.
        assertEquals(listOf("Robin"), heard.map { it.fromName })
    }
}
