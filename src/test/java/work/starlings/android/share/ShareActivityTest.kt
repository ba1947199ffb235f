/*
 * Drives ShareActivity under Robolectric with a signed-in app. Each test builds the activity from
 * an ACTION_SEND text intent, may type a note, taps save, then polls with until for the sheet's
 * result text. The SignedInApp's control service decides the outcome. When it drops the request,
 * the note waits in the ShareDrain outbox until a drain sends it. When it answers, a Docs document
 * is recorded. The controller is kept in a field, so teardown can pause, stop and destroy
 * whichever sheet the test built last, and only then close the signed-in app.
 */
package work.starlings.android.share

import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import work.starlings.android.R
import work.starlings.android.api.DocsRoutes
import work.starlings.android.call.until
import work.starlings.android.testing.SignedInApp

/** Another app's share lands through ShareActivity: a link is saved to Docs, a note waits offline and goes later. */
@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    @get:Rule val compose = createComposeRule()
    private val signedIn = SignedInApp()
    private val app = signedIn.app

    /**
     * Null until share runs. The restore test replaces it with the rebuilt activity, so teardown
     * ends the one that is live.
     */
    private var sheet: ActivityController<ShareActivity>? = null

    @After fun stop() {
        // The ?. chain skips activity teardown when a test failed before share built a sheet.
        sheet?.pause()?.stop()?.destroy()
        signedIn.close()
    }

    private fun share(text: String, subject: String? = null, note: String = "") {
        sheet = Robolectric.buildActivity(
            ShareActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject),
        ).setup()
        // Waits for the first composition, so the note field and save button exist before they are
        // looked up.
        compose.waitForIdle()
        // An empty note skips typing, so the note field is touched only when a test passes one.
        if (note.isNotEmpty()) compose.onNodeWithContentDescription(app.getString(R.string.sharesheet_note)).performTextInput(note)
        compose.onNodeWithText(app.getString(R.string.sharesheet_save), useUnmergedTree = true).performClick()
    }

    @Test
    fun aNoteSharedOfflineIsKeptAndSentLater() {
        // Exactly one request is dropped. The save fails and the note goes to the outbox, while
        // the later drain's request goes through.
        signedIn.control.dropNext = 1
        share("Call Ana back")
        until { runCatching { compose.onNodeWithText(app.getString(R.string.sharesheet_note_later), useUnmergedTree = true).assertExists() }.isSuccess }
        // One pending item shows that the failed save was persisted, not lost.
        assertEquals(1, ShareDrain.outbox(app)!!.pending().size)
        // One drain, awaited: asking again while it runs would join it, but once it ends each ask starts another.
        val drain = ShareDrain.drain(app)
        until { drain.isCompleted }
        until { signedIn.control.work.notes.values.any { it.body == "Call Ana back" } }
        // Zero pending after the note reaches the service shows that the drain removed the item it
        // sent.
        assertEquals(0, ShareDrain.outbox(app)!!.pending().size)
    }

    @Test
    fun aSheetRestoredWhileSavingShowsTheNoteAsKept() {
        share("Call Ana back")
        // The process goes before the save's result comes back; the sheet comes back from its saved state.
        val saved = Bundle().also { sheet!!.saveInstanceState(it) }
        val intent = sheet!!.intent
        sheet!!.pause().stop().destroy()
        // Passing the Bundle through a Parcel writes and reads back every saved value, as
        // restoring after process death does, so a value that cannot round-trip fails here.
        val parcel = Parcel.obtain().apply { writeBundle(saved); setDataPosition(0) }
        val restored = parcel.readBundle(javaClass.classLoader)!!.also { parcel.recycle() }
        // The sheet is rebuilt with the same intent and no second tap on save; the kept-for-later
        // text must come from restored state alone.
        sheet = Robolectric.buildActivity(ShareActivity::class.java, intent).setup(restored)
        until { runCatching { compose.onNodeWithText(app.getString(R.string.sharesheet_note_later), useUnmergedTree = true).assertExists() }.isSuccess }
    }

    @Test
    fun aSharedLinkIsSavedToDocsWithTheTitleAndNoteTyped() {
        val page = "${signedIn.origin}/articles/robins"
        share(page, "Robins", "Nests by the gate")
        until { runCatching { compose.onNodeWithText(app.getString(R.string.sharesheet_saved), useUnmergedTree = true).assertExists() }.isSuccess }
        // Reads the list through the app's own client, so the link is checked as the API returns
        // it and not only in the service's store.
        val documents = runBlocking { app.account.client.call(DocsRoutes.documents()) }.toString()
        assertTrue(documents, page in documents)
        val doc = signedIn.control.docs.docs.values.single { it.sourceUrl == page }
        // The title comes from EXTRA_SUBJECT and the body from the typed note.
        assertEquals("Robins" to "Nests by the gate", doc.title to doc.body)
    }
}
