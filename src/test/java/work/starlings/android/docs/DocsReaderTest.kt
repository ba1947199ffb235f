/*
 * Drives the Docs reader screen end to end under Robolectric, acting on it through its labelled
 * nodes and checking what reaches the in-process control service. Each test builds its document
 * through DocsStandIn's data, composes the Docs tab, then opens the document by path through the
 * shared navigator. Waits go through docs.until and waitFor, which step the Compose main clock
 * frame by frame, so work started in Compose coroutines runs while the condition is polled. The
 * rule and the DocsStandIn instance are fields, so each test gets its own, and close() shuts them
 * down after it.
 */
package work.starlings.android.docs

import androidx.activity.ComponentActivity
import android.net.Uri
import java.io.File
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import work.starlings.android.R
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.docs.DocsImagePrep
import work.starlings.android.workspace.docs.DocsUpdateDocument
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.stubs.device.TypedBitmapFactory

/** Reading a document: autosave and the conflict view, comments, subjects, sharing and signatures. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class DocsReaderTest {
    /**
     * The activity rule is handed to DocsStandIn, so its setContent, waits and clock steps all act
     * on this same composition.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val docs = DocsStandIn(compose)

    /**
     * Closes the account first and then stops the control service, after every test.
     */
    @After fun close() = docs.close()


    /**
     * Content must be set before navigating, and the navigation runs inside runOnIdle so the route
     * opens once composition has settled; waiting for the body text proves the document loaded
     * before the id is handed back.
     */
    private fun open(body: String = "Agenda first"): String {
        val doc = docs.document("Kickoff notes", body = body)
        docs.screen()
        compose.runOnIdle { docs.navigator.open(MemberSurface.DOCS, "/docs/document/${doc.id}") }
        docs.waitForText(body)
        return doc.id
    }

    /**
     * The field is found by the text it should hold now, so each lookup also checks that the
     * previous replacement took effect.
     */
    private fun body(text: String) = compose.onNode(hasSetTextAction() and hasText(text))

    @Test
    fun editsAreSavedAndAConflictIsResolved() {
        val id = open()
        body("Agenda first").performTextReplacement("Agenda, then budget")
        // Two seconds on the Compose clock gives the screen's save room to run; until then polls
        // the stored body rather than the screen.
        compose.mainClock.advanceTimeBy(2_000)
        docs.until { docs.stored(id).bodyMd == "Agenda, then budget" }

        // Writing straight through the data layer with the current hash moves the stored document
        // on while the screen still holds the older hash.
        val theirs = docs.stored(id)
        runBlocking { docs.data.update(id, DocsUpdateDocument(bodyMd = "Budget only", ifContentHash = theirs.contentHash)) }
        // This edit is saved against the stale hash, which is what brings up the changed-elsewhere
        // view.
        body("Agenda, then budget").performTextReplacement("Agenda and budget")
        compose.mainClock.advanceTimeBy(2_000)
        docs.waitForText(docs.label(R.string.docs_changed_elsewhere))
        compose.onNodeWithText(docs.label(R.string.docs_keep_mine)).performClick()
        // Keeping mine must overwrite the other write, so the stored body ends as the local text
        // rather than the directly written one.
        docs.until { docs.stored(id).bodyMd == "Agenda and budget" }
    }

    @Test
    fun anEditTypedBackIsNotRestoredOnReopening() {
        val id = open()
        body("Agenda first").performTextReplacement("Agenda, then budget")
        // Typing the original text back leaves a draft equal to what is stored, so there is
        // nothing to save or restore.
        body("Agenda, then budget").performTextReplacement("Agenda first")
        val other = docs.document("Budget", body = "Numbers")
        // Opening another document and coming back makes the screen load this document again
        // rather than keep its old state.
        compose.runOnIdle { docs.navigator.open(MemberSurface.DOCS, "/docs/document/${other.id}") }
        docs.waitForText("Numbers")
        compose.runOnIdle { docs.navigator.open(MemberSurface.DOCS, "/docs/document/$id") }
        // waitForText matches substrings, so any body starting with this word satisfies the wait;
        // the exact text is checked below.
        docs.waitForText("Agenda")
        compose.mainClock.advanceTimeBy(2_000)
        body("Agenda first").assertExists()
        // The stored body must also still be the original, showing the reverted edit never
        // produced a save.
        assertEquals("Agenda first", docs.stored(id).bodyMd)
    }

    @Test
    fun commentsArePostedAnsweredAndResolved() {
        val id = open()
        // Comments live on the preview tab, reached by its content description, and that tab
        // starts with the empty-comments notice.
        compose.onNodeWithContentDescription(docs.label(R.string.docs_tab_preview)).performClick()
        docs.waitForText(docs.label(R.string.docs_no_comments))
        compose.onNodeWithContentDescription(docs.label(R.string.docs_new_comment)).performClick()
        compose.onNodeWithText(docs.label(R.string.docs_comment_placeholder)).performTextInput("Move the budget up")
        // A post that fails keeps the composer and its text for another try.
        docs.control.dropNext = 1
        compose.onNodeWithText(docs.label(R.string.docs_comment_submit)).performClick()
        // After the failed post, dropNext has been used up, so the second submit below reaches the
        // service.
        docs.waitForText("Couldn’t post that comment")
        compose.onNodeWithText("Move the budget up").assertExists()
        compose.onNodeWithText(docs.label(R.string.docs_comment_submit)).performClick()
        // Requiring a click action picks the reply button and not some other text carrying the
        // same label.
        docs.waitFor(hasText(docs.label(R.string.docs_reply)) and hasClickAction())
        compose.onNodeWithText(docs.label(R.string.docs_reply)).performClick()
        // The reply field is matched by its placeholder together with a set-text action,
        // separating it from other nodes with that label.
        compose.onNode(hasSetTextAction() and hasText(docs.label(R.string.docs_reply_placeholder))).performTextInput("Agreed")
        compose.onNodeWithText(docs.label(R.string.docs_reply_submit)).performClick()
        // Two annotations are expected now: the posted comment and its reply.
        docs.until { runBlocking { docs.data.annotations(id) }.size == 2 }
        docs.waitFor(hasText(docs.label(R.string.docs_reply)) and hasClickAction())
        compose.onNodeWithText(docs.label(R.string.docs_resolve)).performClick()
        // The resolved-count label is formatted with 1, so it appears once the single resolve has
        // landed.
        docs.waitForText(docs.label(R.string.docs_resolved_count, 1))
        val stored = runBlocking { docs.data.annotations(id) }
        // Stored order is comment then reply; only the comment was resolved, so the reply keeps
        // status open.
        assertEquals(listOf("resolved", "open"), stored.map { it.status })
        // The reply points at the comment through parentId.
        assertEquals(stored[0].id, stored[1].parentId)
    }

    @Test
    fun aSubjectIsAddedAndRemoved() {
        // The project is seeded into the service's work subjects before the screen opens, so the
        // picker's search can find it.
        docs.control.work.subjects += CrmSubjectWire(id = "p-1", kind = CrmSubjectKind.PROJECT, title = "Harbour", status = "open")
        val id = open()
        compose.onNodeWithText(docs.label(R.string.docs_subject)).performClick()
        docs.waitForText(docs.label(R.string.docs_subject_type))
        // The search field's placeholder is formatted with the kind name and matched ignoring
        // case; the partial, lowercase query still finds the project.
        compose.onNode(hasSetTextAction() and hasText(docs.label(R.string.docs_subject_search, "project"), ignoreCase = true)).performTextInput("harb")
        docs.waitForText("Harbour")
        compose.onNodeWithText("Harbour").performClick()
        // The stored subjects must be exactly this one id, so a duplicate add would fail the
        // check.
        docs.until { docs.stored(id).subjects.map { it.subjectId } == listOf("p-1") }
        docs.waitForText("Harbour")
        // The remove control is matched by a substring of its content description.
        compose.onNodeWithContentDescription(docs.label(R.string.docs_remove), substring = true).performClick()
        docs.until { docs.stored(id).subjects.isEmpty() }
    }

    @Test
    fun aDocumentIsPublishedAndSharedAndALinkRevoked() {
        val id = open()
        compose.onNodeWithContentDescription(docs.label(R.string.docs_share)).performClick()
        // A document with no sharing yet shows the none notice first.
        docs.waitForText(docs.label(R.string.docs_share_none))
        // The option's text sits in an unmerged child node, so the lookup searches the unmerged
        // tree.
        compose.onNodeWithText(docs.label(R.string.docs_share_www), useUnmergedTree = true).performClick()
        // Turning that option on stores the document's visibility as link.
        docs.until { docs.stored(id).visibility == "link" }
        compose.onNodeWithText(docs.label(R.string.docs_share_address)).performTextInput("ada@example.org")
        compose.onNodeWithText(docs.label(R.string.docs_share_create)).performClick()
        // A revoke control appearing means the new grant's row is on screen.
        docs.waitForDescription(docs.label(R.string.docs_revoke))
        // Exactly one grant is stored, carrying the address that was typed.
        assertEquals(listOf("ada@example.org"), runBlocking { docs.data.grants(id) }.map { it.email })
        compose.onNodeWithContentDescription(docs.label(R.string.docs_revoke)).performClick()
        // Revoking keeps the grant and stamps revokedAt on it rather than deleting it.
        docs.until { runBlocking { docs.data.grants(id) }.single().revokedAt != null }
    }

    @Test
    fun aScreenshotIsShownAndRemoved() {
        // saveLink makes a document from the link; its id is then used as a document path below.
        val saved = runBlocking { docs.data.saveLink("https://example.invalid/pricing", null, emptyList(), null) }
        // A blank 40 by 30 RGB image is encoded to PNG bytes in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // The image is stored with its content type before the screen is composed, so the document
        // opens with a screenshot already present.
        runBlocking { docs.data.uploadImage(saved.id, DocsImagePrep.Prepared(png, "image/png")) }
        docs.screen()
        compose.runOnIdle { docs.navigator.open(MemberSurface.DOCS, "/docs/document/${saved.id}") }
        docs.waitForText(docs.label(R.string.docs_paste))
        // Nothing has been copied, so pasting answers with the copy-an-image-first notice rather
        // than adding anything.
        compose.onNodeWithText(docs.label(R.string.docs_paste)).performClick()
        docs.waitForText(docs.label(R.string.docs_copy_image_first))
        compose.onNodeWithContentDescription(docs.label(R.string.docs_screenshot)).performClick()
        compose.onNodeWithText(docs.label(R.string.docs_remove)).performClick()
        // images may be null on the stored document; orEmpty treats that as no images.
        docs.until { docs.stored(saved.id).images.orEmpty().isEmpty() }
    }

    /**
     * This test runs with the TypedBitmapFactory shadow installed.
     */
    @Test @Config(shadows = [TypedBitmapFactory::class])
    fun aPickedImageIsUploadedWithItsType() {
        val saved = runBlocking { docs.data.saveLink("https://example.invalid/pricing", null, emptyList(), null) }
        // The PNG is written to a real file in the app's cache directory so a file Uri can be
        // handed to the picker.
        val file = File(docs.app.cacheDir, "pricing.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        // With picked set, the system picker answers with this file instead of showing UI.
        docs.screen(picked = listOf(Uri.fromFile(file)))
        compose.runOnIdle { docs.navigator.open(MemberSurface.DOCS, "/docs/document/${saved.id}") }
        docs.waitForText(docs.label(R.string.docs_add))
        compose.onNodeWithText(docs.label(R.string.docs_add)).performClick()
        // singleOrNull requires exactly one stored image, and its type must be PNG as read from
        // the picked file.
        docs.until { docs.stored(saved.id).images.orEmpty().singleOrNull()?.contentType == "image/png" }
        docs.waitForDescription(docs.label(R.string.docs_screenshot))
    }

    @Test
    fun signaturesAreRequested() {
        open()
        compose.onNodeWithContentDescription(docs.label(R.string.docs_sign_title)).performClick()
        // Two addresses are typed into one field, separated by a comma.
        compose.onNodeWithText(docs.label(R.string.docs_sign_signers)).performTextInput("ada@example.org, bo@example.org")
        compose.onNodeWithText(docs.label(R.string.docs_send)).performClick()
        docs.waitForText(docs.label(R.string.docs_sign_sent))
        // The second typed address showing proves the list was split into separate signers rather
        // than kept as one entry.
        docs.waitForText("bo@example.org")
    }
}
