/*
 * Exercises TranscriptShareMenu in a Compose rule against a hosted meeting. Each test sets the
 * menu as content and picks an item through choose. It then reads what the share reached: the
 * chooser intent Robolectric recorded, the clipboard, or the shared toast center. Shares that load
 * the transcript run in the menu's coroutine, so results are awaited with settle, which steps the
 * Compose clock on each poll. forgetSharedFileRoots runs before each test, ahead of any file the
 * menu writes.
 */
package work.starlings.android.host

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.R
import work.starlings.android.TranscriptExport
import work.starlings.android.Workspaces
import work.starlings.android.call.until
import work.starlings.android.testing.forgetSharedFileRoots
import work.starlings.android.ui.StarlingsToastCenter
import work.starlings.contracts.TranscriptLanguage
import work.starlings.contracts.TranscriptSegment

/** The transcript shared from the call as a link, a Markdown file or text. */
@RunWith(RobolectricTestRunner::class)
class TranscriptShareTest {
    /**
     * The rule owns the Compose content and the mainClock that settle advances.
     */
    @get:Rule val compose = createComposeRule()
    private val stand = HostStandIn()
    private val host = stand.hosting()
    /**
     * room and meetingId are read once after hosting, to seed the transcript and to build the
     * expected link.
     */
    private val room = host.state.value.room!!
    private val meetingId = host.state.value.meetingId!!

    @Before fun freshRoots() = forgetSharedFileRoots()
    @After fun stop() = stand.close()

    /**
     * Opens the share menu by its content description, taps the item by its string, then idles
     * Compose so the click has been handled.
     */
    private fun choose(item: Int) {
        compose.onNodeWithContentDescription(stand.app.getString(R.string.transcript_share)).performClick()
        compose.onNodeWithText(stand.app.getString(item)).performClick()
        compose.waitForIdle()
    }

    /**
     * Waits for [done] with the Compose clock moving: a share that loads the transcript goes on in the menu's
     * coroutine, on the test rule's dispatcher, which only the Compose clock runs (idling the looper alone never does).
     */
    private fun settle(done: () -> Boolean) = until { compose.mainClock.advanceTimeByFrame(); done() }

    /** What the share sheet was asked to send. */
    private fun shared(): Intent {
        // chooser captures the started activity from inside the polling lambda.
        var chooser: Intent? = null
        // nextStartedActivity takes the recorded start off the queue, so each call to shared sees
        // only the share made after the previous one.
        settle { shadowOf(stand.app).nextStartedActivity?.also { chooser = it } != null }
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that inner intent carries
        // the text or stream.
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test fun theTranscriptGoesOutAsALinkAFileAndText() {
        // One final segment from 65,000 to 67,000 ms; 65,000 ms is 1 minute 5 seconds, which the
        // Markdown shows as 00:01:05.
        stand.seat(host).transcript["s1"] = TranscriptSegment("s1", meetingId, "robin", "Robin Starling", TranscriptLanguage.EN, 65_000, 67_000, "Welcome everyone", true)
        compose.setContent { TranscriptShareMenu(host, ClientMeetingOwnerApi(stand.signed.client)) }
        choose(R.string.transcript_share_link)
        // The link is the permalink built from the active workspace's web origin, the room and the
        // meeting.
        assertEquals(TranscriptExport.permalink(Workspaces.active.webOrigin, room, meetingId), shared().getStringExtra(Intent.EXTRA_TEXT))
        choose(R.string.transcript_share_file)
        val file = shared().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream comes from content authority work.starlings.android.files, and is read back
        // through the content resolver.
        assertEquals("work.starlings.android.files", file.authority)
        val markdown = stand.app.contentResolver.openInputStream(file)!!.bufferedReader().readText()
        // The file gives bold speaker names with an hh:mm:ss offset, while the copied text further
        // down is plain "name: text".
        assertTrue(markdown, markdown.contains("**Robin Starling** (00:01:05): Welcome everyone"))
        choose(R.string.transcript_copy)
        val clipboard = stand.app.getSystemService(ClipboardManager::class.java)!!
        // The copy is awaited too, since the clip is set only after the transcript has loaded.
        settle { clipboard.primaryClip?.getItemAt(0)?.text?.contains("Robin Starling: Welcome everyone") == true }
    }

    @Test fun aTranscriptThatDoesNotLoadSaysSo() {
        // Removing the meeting's seat leaves the transcript with nothing to load from.
        stand.seats.seats.remove(meetingId)
        compose.setContent { TranscriptShareMenu(host, ClientMeetingOwnerApi(stand.signed.client)) }
        choose(R.string.transcript_copy)
        // The failure is shown in the shared toast center.
        settle { StarlingsToastCenter.shared.current.value?.text == stand.app.getString(R.string.transcript_load_failed) }
    }
}
