/*
 * Exercises browsing in the Docs tab. Each test seeds documents through DocsStandIn, opens the
 * screen and waits for a text or content description before acting, checking both what appears and
 * what stays hidden. Shelves follow the documents' categories and folders, search reaches into
 * bodies, the graph is driven through its accessibility actions, and links go to the stand's
 * navigator.
 */
package work.starlings.android.docs

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import work.starlings.android.R
import work.starlings.android.workspace.MemberSurface

/** Browsing: the rail's shelves, a shelf's list, search, the graph and the Docs links. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class DocsRailTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val docs = DocsStandIn(compose)

    @After fun close() = docs.close()

    @Test
    fun theRailsShelvesOpenTheirDocuments() {
        // The category "meeting" shows as the Meeting shelf, and the folder /work/plans as Plans.
        docs.document("Kickoff notes", category = "meeting")
        docs.document("Q3 plan", folder = "/work/plans")
        docs.screen()
        docs.waitForText("Plans")
        compose.onNodeWithText("Meeting").performClick()
        docs.waitForText("Kickoff notes")
        // The Meeting shelf holds only the document filed under that category.
        compose.onNodeWithText("Q3 plan").assertDoesNotExist()
        compose.onNodeWithContentDescription(docs.label(R.string.back)).performClick()
        compose.onNodeWithText("Plans").performClick()
        docs.waitForText("Q3 plan")
    }

    @Test
    fun searchingListsTheMatchingDocuments() {
        docs.document("Kickoff notes", body = "The budget is settled")
        docs.document("Q3 plan")
        docs.screen()
        // "budget" appears only in a body, not in either title.
        compose.onNodeWithContentDescription(docs.label(R.string.docs_search)).performTextInput("budget")
        docs.waitForText("Kickoff notes")
        compose.onNodeWithText("Q3 plan").assertDoesNotExist()
    }

    @Test
    fun theGraphOpensADocument() {
        // The [[Q3 plan]] reference in the body links the two documents in the graph.
        docs.document("Kickoff notes", body = "See [[Q3 plan]]")
        docs.document("Q3 plan", body = "The plan")
        docs.screen()
        docs.waitForText(docs.label(R.string.docs_graph_title))
        compose.onNodeWithText(docs.label(R.string.docs_graph_title)).performClick()
        docs.waitForDescription(docs.label(R.string.docs_graph_label))
        // The graph exposes each node as a custom action labelled by its title; running it on idle
        // opens that document.
        compose.onNodeWithContentDescription(docs.label(R.string.docs_graph_label)).fetchSemanticsNode()
            .config[SemanticsActions.CustomActions].first { it.label == "Q3 plan" }.let { open -> compose.runOnIdle { open.action() } }
        // The body showing proves the document opened.
        docs.waitForText("The plan")
    }

    @Test
    fun linksOpenADocumentAFolderAndTheNewDocumentSheet() {
        val doc = docs.document("Kickoff notes", body = "Agenda first", folder = "/work/plans")
        docs.screen()
        // Opened on idle, so navigation runs on the UI thread once the screen has settled.
        compose.runOnIdle { docs.navigator.open(MemberSurface.DOCS, "/docs/document/${doc.id}") }
        docs.waitForText("Agenda first")
        // The folder is the stored path up to its last slash.
        val folder = docs.control.let { docs.stored(doc.id).path.substringBeforeLast('/') }
        compose.runOnIdle { docs.navigator.open(MemberSurface.DOCS, "/docs?folder=$folder") }
        docs.waitForText("Kickoff notes")
        // new=document opens the new-document sheet, recognised by its Create button.
        compose.runOnIdle { docs.navigator.open(MemberSurface.DOCS, "/docs?new=document") }
        docs.waitForText(docs.label(R.string.docs_create))
    }
}
