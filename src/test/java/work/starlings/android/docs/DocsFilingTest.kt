/*
 * Drives a document row's long-press menu and the Docs tab's create and save-link sheets through
 * Compose, with DocsStandIn holding the documents and the control service's state. Each test seeds
 * documents, opens the screen and acts on it. It then waits until the stored document or the
 * control state changes before checking the screen again. The tall screen qualifier on the class
 * keeps rows and menus in view, and the rename test replaces it.
 */
package work.starlings.android.docs

import android.content.ClipboardManager
import java.net.InetAddress
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import work.starlings.android.R
import work.starlings.android.workspace.docs.DocsListRead
import work.starlings.android.workspace.docs.DocsRules
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.stubs.control.calls
import work.starlings.stubs.control.home

/** A row's actions (category, folder, subjects, copy link, pin, rename, archive), creating a document and saving a link, from the Docs tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class DocsFilingTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Takes the compose rule so its waits can drive the screen; closed after each test.
     */
    private val docs = DocsStandIn(compose)

    @After fun close() = docs.close()

    /**
     * Waits for the Recent label before clicking, so the click does not fail while the rail is
     * still loading.
     */
    private fun openRecent() {
        docs.screen()
        docs.waitForText(docs.label(R.string.docs_recent))
        compose.onNodeWithText(docs.label(R.string.docs_recent)).performClick()
    }

    @Test
    fun aRowIsFiledAndArchived() {
        val doc = docs.document("Kickoff notes")
        openRecent()
        docs.waitForText("Kickoff notes")
        // A long press opens the row's menu.
        compose.onNodeWithText("Kickoff notes").performTouchInput { longClick() }
        compose.onNodeWithText(docs.label(R.string.docs_file)).performClick()
        compose.onNodeWithText(docs.label(R.string.docs_category)).performClick()
        compose.onNodeWithText("Meeting").performClick()
        // The stored category is the lower-case key "meeting", while the menu shows "Meeting".
        docs.until { docs.stored(doc.id).category == "meeting" }
        // The list is read again after filing; a menu opened before that lands closes under the tap.
        docs.until { compose.onAllNodes(hasText("Kickoff notes") and hasText("Meeting")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Kickoff notes").performTouchInput { longClick() }
        compose.onNodeWithText(docs.label(R.string.docs_archive)).performClick()
        // Archiving stores the status "archived", and the row then drops out of Recent.
        docs.until { docs.stored(doc.id).status == "archived" }
        docs.until { compose.onAllNodes(hasText("Kickoff notes")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aRowIsMovedGivenAProjectLinkedAndPinned() {
        // A project subject for the Project group to offer.
        docs.control.work.subjects += CrmSubjectWire(id = "p-1", kind = CrmSubjectKind.PROJECT, title = "Harbour", status = "open")
        // A document in /work/plans gives the Folder group a "Plans" choice.
        docs.document("Q3 plan", folder = "/work/plans")
        val doc = docs.document("Kickoff notes")
        openRecent()
        docs.waitForText("Kickoff notes")
        // Long-presses the row, then clicks each item of path in turn, waiting for each to show.
        fun menu(vararg path: String) {
            compose.onNodeWithText("Kickoff notes").performTouchInput { longClick() }
            // A group shows once the filing choices it offers are read.
            path.forEach { item ->
                docs.until { compose.onAllNodes(hasText(item)).fetchSemanticsNodes().isNotEmpty() }
                // onLast picks the menu entry when the same text also shows elsewhere on screen.
                compose.onAllNodes(hasText(item)).onLast().performClick()
            }
        }
        menu(docs.label(R.string.docs_file), docs.label(R.string.docs_folder), "Plans")
        // Moving changes the folder part of the path, which then begins with /work/plans/.
        docs.until { docs.stored(doc.id).path.startsWith("/work/plans/") }
        menu(docs.label(R.string.docs_file), "Project", "Harbour")
        // Exactly one subject is linked, and it is p-1.
        docs.until { docs.stored(doc.id).subjects.map { it.subjectId } == listOf("p-1") }
        // The link is copied from the row as the list read it again after filing.
        docs.until { compose.onAllNodes(hasText("Kickoff notes") and hasText("Project")).fetchSemanticsNodes().isNotEmpty() }
        menu(docs.label(R.string.docs_copy_link))
        // The copied link is the text of the clipboard's first item.
        val clip = docs.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The expected link is built from the stored path as it stands after the move.
        assertEquals(DocsRules.publicLink(docs.stored(doc.id).path), clip)
        menu(docs.label(R.string.favorites_star))
        // Pinning adds an entry to one of the favorites lists.
        docs.until { docs.control.home.favorites.values.any { it.isNotEmpty() } }
        // The row then offers to unpin it.
        menu(docs.label(R.string.favorites_unstar))
        // Unpinning leaves every favorites list empty.
        docs.until { docs.control.home.favorites.values.all { it.isEmpty() } }
    }

    // No screen size: Robolectric freezes a dialog that holds a text field on a sized screen.
    @Test @Config(qualifiers = "en")
    fun aRowIsRenamed() {
        val doc = docs.document("Kickoff notes")
        openRecent()
        docs.waitForText("Kickoff notes")
        compose.onNodeWithText("Kickoff notes").performTouchInput { longClick() }
        compose.onNodeWithText(docs.label(R.string.docs_rename)).performClick()
        // The field is found by its current text and its contents replaced, not appended to.
        compose.onNode(hasSetTextAction() and hasText("Kickoff notes")).performTextReplacement("Kickoff minutes")
        // The dialog's confirm button has the same label as the menu item; onLast takes the
        // dialog's button.
        compose.onAllNodes(hasText(docs.label(R.string.docs_rename))).onLast().performClick()
        docs.until { docs.stored(doc.id).title == "Kickoff minutes" }
        docs.waitForText("Kickoff minutes")
    }

    @Test
    fun aNewDocumentOpensInTheReader() {
        docs.screen()
        compose.onNodeWithContentDescription(docs.label(R.string.docs_new_document)).performClick()
        compose.onNodeWithText(docs.label(R.string.docs_field_title)).performTextInput("Board memo")
        compose.onNodeWithText(docs.label(R.string.docs_create)).performClick()
        // The reader is recognised by its preview tab.
        docs.waitForDescription(docs.label(R.string.docs_tab_preview))
        // Reading every written document must give exactly one, the one just created.
        val created = kotlinx.coroutines.runBlocking { docs.data.allDocuments(DocsListRead.Written()) }.single()
        // The path follows the title: "Board memo" becomes "/work/board-memo".
        assertEquals("Board memo" to "/work/board-memo", created.title to created.path)
    }

    @Test
    fun aSavedLinkOpensInTheReaderUnderItsPagesTitle() {
        // A web page on this machine, over https (the only links saved), that the service reads as it reads link previews.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        // use shuts the server down when the block ends.
        MockWebServer().use { page ->
            page.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
            // The one queued answer is an HTML page titled "Price list".
            page.enqueue(MockResponse.Builder().setHeader("content-type", "text/html").body("<title>Price list</title>").build())
            // Port 0 lets the system pick a free port.
            page.start(InetAddress.getByName("127.0.0.1"), 0)
            val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
            // The control service reads previews with a client that trusts this certificate.
            docs.control.calls.previewReader = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
            docs.screen()
            compose.onNodeWithContentDescription(docs.label(R.string.docs_save_link)).performClick()
            compose.onNodeWithText(docs.label(R.string.docs_link_placeholder)).performTextInput(page.url("/pricing").toString())
            compose.onNodeWithText(docs.label(R.string.docs_save)).performClick()
            // Waits up to 15000 ms for the reader's screenshots label, since saving includes
            // reading the page.
            docs.waitForText(docs.label(R.string.docs_screenshots), 15_000)
            docs.waitForText("Price list")
            // The saved link opens in the reader, not back on the links list.
            compose.onNodeWithText(docs.label(R.string.docs_links)).assertDoesNotExist()
        }
    }
}
