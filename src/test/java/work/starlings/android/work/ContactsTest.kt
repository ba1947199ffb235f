/*
 * Drives the Work tab's Browse page and contact pages in Compose against a signed-in control. The
 * control's work desk and contacts book are seeded before navigation and read back after each UI
 * action. Each test seeds data, navigates with showBrowse or openContact, acts through the UI,
 * then polls the control's state for the result. Every wait allows up to 60 seconds, and waitFor
 * prints the semantics tree before rethrowing so a timeout shows what was on screen.
 */
package work.starlings.android.work

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.StarlingsWorkspace
import kotlinx.coroutines.runBlocking
import work.starlings.android.api.SignedInControl
import work.starlings.android.api.WorkRoutes
import work.starlings.stubs.control.subjectPages
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire

/** Jobs 1 and 2 of Work part 3: Browse, its contacts group and the contact page, reached from the Work tab. */
// A tall screen, so Browse composes every group.
@Config(qualifiers = "w400dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val signed = SignedInControl(app)
    private val desk = signed.control.work
    private val book = signed.control.contacts
    /**
     * The account talks to the control's origin, so every call the UI makes lands on desk and
     * book.
     */
    private val account = OwnerAccount(app, StarlingsWorkspace(signed.origin, signed.origin, "Starlings"))

    @After fun stop() = signed.close()

    /**
     * Formats a string resource with optional arguments, so assertions match the UI's localized
     * labels.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** The Work tab, then its Browse page. */
    private fun showBrowse() {
        // The Browse entry only appears once Work has loaded, so the click waits for it first.
        WorkSeeds.showWork(compose, account)
        waitFor(text(R.string.work_browse_subjects))
        compose.onNodeWithText(text(R.string.work_browse_subjects)).performClick()
    }

    private fun waitFor(text: String) = waitFor(hasText(text))

    /**
     * Polls until some node matches. On failure it prints the whole tree and rethrows the same
     * throwable, so the test still fails with its cause.
     */
    private fun waitFor(matcher: SemanticsMatcher) = try {
        compose.waitUntil(60_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(compose.onRoot().printToString()); throw e
    }

    /**
     * Both builds the subject and appends it to the desk, so the caller gets the wire and the desk
     * serves it.
     */
    private fun subject(id: String, kind: CrmSubjectKind, title: String) =
        CrmSubjectWire(id = id, kind = kind, title = title, status = "open").also { desk.subjects += it }

    /**
     * Stores the contact in the book under its id. A null organization leaves both organizationId
     * and organizationName null.
     */
    private fun contact(id: String, name: String, email: String, organization: CrmSubjectWire?) = CrmContactDetail(
        id, name, organizationId = organization?.id, organizationName = organization?.title, email = email, emails = listOf(email),
        projects = emptyList(), leads = emptyList(), interactions = emptyList(), metBy = emptyList(),
    ).also { book.contacts[id] = it }

    /**
     * Seeds a project whose status is "Active", a partner organization and a lead. Sales is still
     * off, so the lead must not show.
     */
    @Test fun browsesEveryGroupFiltersPartnersStarsASubjectAndTurnsSalesOn() {
        desk.subjects += CrmSubjectWire(id = "p1", kind = CrmSubjectKind.PROJECT, title = "Atlas", status = "Active")
        // The partner flag sits on the organization's page detail, stored under "organization:o1".
        signed.control.subjectPages.details["organization:o1"] = desk.detail(subject("o1", CrmSubjectKind.ORGANIZATION, "Acme")).copy(isPartner = true)
        subject("l1", CrmSubjectKind.LEAD, "Northwind deal")
        showBrowse()
        waitFor("Atlas")
        waitFor("Acme")
        // The projects' status filter counts the open ones.
        waitFor(text(R.string.work_counted, text(R.string.work_open_menu), 1))
        compose.onNodeWithText("Northwind deal").assertDoesNotExist()
        // The organization filter leaves the partner out, and is kept for the next visit.
        compose.onNodeWithContentDescription(text(R.string.work_filter_organizations)).performClick()
        // Searching the unmerged tree finds the label even when its semantics are merged into a
        // parent node.
        compose.onNodeWithText(text(R.string.work_partner), useUnmergedTree = true).performClick()
        // Waits until the filter is written to the "work" preferences before checking that the
        // partner row disappeared.
        compose.waitUntil(60_000) { app.getSharedPreferences("work", 0).getString("meet.workSidebar.filter.organizations", null) != null }
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Acme")).fetchSemanticsNodes().isEmpty() }
        // Star from the row's menu.
        compose.onNode(hasContentDescription(text(R.string.more)) and hasAnyAncestor(hasText("Atlas"))).performClick()
        compose.onNodeWithText(text(R.string.work_star)).performClick()
        // The star is stored on the desk under the "kind:id" key of the row it was picked from.
        compose.waitUntil(60_000) { desk.states["project:p1"]?.starred == true }
        // Home's starred rows hold it.
        assertEquals(listOf("Atlas"), runBlocking { account.client.call(WorkRoutes.starred) }.rows.map { it.title })
        // Sales on: the leads' group shows.
        compose.onNodeWithText(text(R.string.work_turn_sales_on)).performScrollTo().performClick()
        // The toggle reaches the desk before the leads' group is expected to show.
        compose.waitUntil(60_000) { desk.salesEnabled }
        waitFor("Northwind deal")
    }

    /** Browse, its contacts group, then the contact [name]'s page. */
    private fun openContact(name: String) {
        // Contacts is its own group on Browse, and it may sit below the fold, hence the scroll
        // before each click.
        showBrowse()
        waitFor(text(R.string.work_contacts))
        compose.onNodeWithText(text(R.string.work_contacts)).performScrollTo().performClick()
        waitFor(name)
        compose.onNodeWithText(name).performScrollTo().performClick()
    }

    /**
     * c2 is a duplicate with its own address and no organization, so the merge can be seen moving
     * the address.
     */
    @Test fun opensEditsMergesAndDeletesAContact() {
        val acme = subject("o1", CrmSubjectKind.ORGANIZATION, "Acme")
        contact("c1", "Ada Lovelace", "ada@acme.test", acme)
        contact("c2", "Ada L.", "ada.l@acme.test", null)
        openContact("Ada Lovelace")
        // The write-to button carrying c1's address shows that the contact page has loaded.
        waitFor(hasContentDescription(text(R.string.work_write_to, "ada@acme.test")))
        // Edit: a new title is saved and shown.
        compose.onNodeWithContentDescription(text(R.string.work_edit)).performClick()
        compose.onNodeWithContentDescription(text(R.string.work_title_field)).performTextReplacement("Countess")
        compose.onNodeWithText(text(R.string.work_save)).performClick()
        compose.waitUntil(60_000) { book.contacts["c1"]?.title == "Countess" }
        // Merge the duplicate into this contact: its address moves here.
        compose.onNodeWithText(text(R.string.work_merge_ellipsis)).performScrollTo().performClick()
        compose.onNodeWithContentDescription(text(R.string.work_search_contacts)).performTextInput("Ada L")
        waitFor("Ada L.")
        compose.onNodeWithText("Ada L.").performClick()
        compose.onNodeWithText(text(R.string.work_merge)).performClick()
        // Merge is labelled both on the picker and on its confirmation. onLast picks the clickable
        // node that comes last in the tree, which is the confirmation.
        compose.onAllNodes(hasText(text(R.string.work_merge)) and hasClickAction()).onLast().performClick()
        // After the merge only c1 is left in the book.
        compose.waitUntil(60_000) { book.contacts.keys == setOf("c1") }
        // c2's address is now offered on c1's page.
        waitFor(hasContentDescription(text(R.string.work_write_to, "ada.l@acme.test")))
        // Delete, confirmed, goes back to Browse.
        compose.onNodeWithText(text(R.string.work_delete)).performScrollTo().performClick()
        // As with merge, the last clickable Delete is the confirmation.
        compose.onAllNodes(hasText(text(R.string.work_delete)) and hasClickAction()).onLast().performClick()
        // The sales footer is only on Browse, so seeing it shows the page went back there.
        waitFor(text(R.string.work_turn_sales_on))
        assertTrue(book.contacts.isEmpty())
        // The book records which contact c2 was merged into.
        assertEquals("c1", book.mergedInto["c2"])
    }

    /**
     * A contact with no organization. Typing a name that matches no organization offers to create
     * one.
     */
    @Test fun createsAnOrganizationFromTheContactEditorAndFilesItOnTheContact() {
        contact("c1", "Ada Lovelace", "ada@acme.test", null)
        openContact("Ada Lovelace")
        waitFor(hasContentDescription(text(R.string.work_edit)))
        compose.onNodeWithContentDescription(text(R.string.work_edit)).performClick()
        compose.onNodeWithContentDescription(text(R.string.work_search_organizations)).performTextInput("Globex")
        waitFor(text(R.string.work_create_organization))
        compose.onNodeWithText(text(R.string.work_create_organization)).performClick()
        // A remove chip named for Globex shows the new organization is attached in the editor
        // before saving.
        waitFor(hasContentDescription(text(R.string.work_remove_named, "Globex")))
        compose.onNodeWithText(text(R.string.work_save)).performClick()
        compose.waitUntil(60_000) { book.contacts["c1"]?.organizationName == "Globex" }
        // The id saved on the contact is the id of the subject that creation added to the desk.
        assertEquals(desk.subjects.single { it.title == "Globex" }.id, book.contacts["c1"]?.organizationId)
    }
}
