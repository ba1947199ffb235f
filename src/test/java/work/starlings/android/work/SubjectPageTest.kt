/*
 * Exercises the subject page reached through the Work tab: renaming a project, an event's pane, a
 * project's documents, an organization's partner pane through add contact, edit, merge and delete,
 * and an offer and licence opened from Browse. This suite builds SignedInControl and an
 * OwnerAccount itself, pointing both workspace origins at signed.origin, and seeds desk and the
 * subjectPages maps directly. shows and tap search the unmerged tree, and partnerPane and browse
 * chain taps that each wait for the next screen first. compose.waitUntil, with a one-minute limit,
 * polls the control service after each save.
 */
package work.starlings.android.work

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.StarlingsWorkspace
import kotlinx.coroutines.runBlocking
import work.starlings.android.api.SignedInControl
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.contracts.CrmLicense
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.stubs.control.subjectPages

/** The subject page from the Work tab: its frame and panes, offers and licences, against the stand-in control service. */
// A tall screen, so Browse composes every group.
@Config(qualifiers = "w400dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class SubjectPageTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val signed = SignedInControl(app)
    private val desk = signed.control.work
    /**
     * Both origins of the workspace point at the control service, so every call the account makes
     * lands there.
     */
    private val account = OwnerAccount(app, StarlingsWorkspace(signed.origin, signed.origin, "Starlings"))

    @After fun close() = signed.close()

    private fun text(id: Int) = app.getString(id)
    /**
     * Waits for the text rather than asserting at once, since each screen loads asynchronously.
     */
    private fun shows(text: String) = WorkSeeds.shows(compose, text)
    private fun tap(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).performClick()

    /** Opens the organization from Work's list, at its Partner pane. */
    private fun partnerPane(name: String) {
        // Taps the organization's row, then waits for the Partner pane label before switching to
        // it.
        tap(name)
        shows(text(R.string.work_partner))
        tap(text(R.string.work_partner))
    }

    private fun browse() {
        // Opens the Work tab at its default route, the overview, and moves to Browse once its
        // entry is up.
        WorkSeeds.showWork(compose, account)
        shows(text(R.string.work_browse_subjects))
        tap(text(R.string.work_browse_subjects))
    }

    @Test
    fun aProjectOpensFromBrowseAndItsFieldsRenameIt() {
        WorkSeeds.project(desk, "p1", "Apollo")
        browse()
        shows("Apollo")
        tap("Apollo")
        shows(text(R.string.work_fields))
        tap(text(R.string.work_fields))
        shows(text(R.string.work_fields_basic))
        // The text field that currently holds "Apollo" is taken as the title field.
        compose.onNode(hasSetTextAction() and hasText("Apollo")).performTextReplacement("Apollo two")
        compose.onNodeWithText(text(R.string.work_save)).performClick()
        // The rename must reach both the work service's subject list and the page detail, which is
        // keyed "kind:id".
        compose.waitUntil(60_000) { desk.subjects.single().title == "Apollo two" }
        assertEquals("Apollo two", signed.control.subjectPages.details.getValue("project:p1").title)
        // The page takes the new title.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Apollo two")).fetchSemanticsNodes().size > 1 }
    }

    @Test
    fun anEventsLinkOpensItsPaneWithWhereAndWhetherItIsPublished() {
        // Details are keyed "kind:id". The host is shown as where the event is, and published set
        // to false shows the not-on-website label.
        signed.control.subjectPages.details["event:e1"] = CrmSubjectDetailWire("e1", "Summit", status = "open", host = "Hall Nine", published = false)
        WorkSeeds.showWork(compose, account, "/work/event/e1?pane=event")
        shows("Hall Nine")
        shows(text(R.string.work_event_not_on_website))
    }

    @Test
    fun aProjectsDocumentIsWrittenFromItsPaneAndReadAndALinkSavedFromItsTopBar() {
        WorkSeeds.project(desk, "p1", "Apollo")
        WorkSeeds.showWork(compose, account, "/work/project/p1?pane=documents")
        shows(text(R.string.docs_new_document))
        tap(text(R.string.docs_new_document))
        compose.onNode(hasSetTextAction()).performTextInput("Launch plan")
        // Creating the document opens the reader on it.
        tap(text(R.string.docs_create))
        // The reader opens on it; back, the pane lists it.
        shows("Launch plan")
        // Back returns from the reader to the documents pane.
        compose.onNode(hasContentDescription(text(R.string.work_back))).performClick()
        shows(text(R.string.work_documents))
        shows("Launch plan")
        // The pane's top bar saves a link under the project; it opens in the reader, then the pane lists it.
        compose.onNodeWithContentDescription(text(R.string.docs_save_link)).performClick()
        compose.onNodeWithText(text(R.string.docs_link_placeholder)).performTextInput("https://example.invalid/pricing")
        tap(text(R.string.docs_save))
        // The document title leaves the screen once the reader has switched to the saved link.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Launch plan")).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasContentDescription(text(R.string.work_back))).performClick()
        shows("Launch plan")
        shows("https://example.invalid/pricing")
    }

    @Test
    fun thePartnerPaneAddsAContactEditsMergesAndDeletesTheOrganization() {
        // Two organizations exist so one can be merged into the other; only o1 has page detail.
        desk.subjects += CrmSubjectWire(id = "o1", kind = CrmSubjectKind.ORGANIZATION, title = "Acme")
        desk.subjects += CrmSubjectWire(id = "o2", kind = CrmSubjectKind.ORGANIZATION, title = "Acme Europe")
        signed.control.subjectPages.details["organization:o1"] = CrmSubjectDetailWire("o1", "Acme", status = "", industry = "Robotics")
        WorkSeeds.showWork(compose, account, "/work/organization/o1?pane=partner")
        shows("Robotics")
        // A contact added here works there.
        compose.onNodeWithText(text(R.string.work_add_contact)).performScrollTo().performClick()
        // The name field's content description ends in " *", so the match must include the suffix.
        compose.onNodeWithContentDescription(text(R.string.work_field_name) + " *").performTextInput("Wile Coyote")
        compose.onNodeWithText(text(R.string.work_save)).performClick()
        // The new contact must be stored under o1, the organization whose pane added it.
        compose.waitUntil(60_000) { signed.control.contacts.contacts.values.any { it.name == "Wile Coyote" && it.organizationId == "o1" } }
        // The pane lists it among the organization's contacts.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Wile Coyote") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Edited, the pane shows the new industry and the page and Work's list the new name.
        compose.onNodeWithText(text(R.string.work_edit_organization)).performScrollTo().performClick()
        // Each field is found by the text it currently holds; industry is replaced before name so
        // "Acme" still matches exactly one field.
        compose.onNode(hasSetTextAction() and hasText("Robotics")).performTextReplacement("Aerospace")
        compose.onNode(hasSetTextAction() and hasText("Acme")).performTextReplacement("Acme Corp")
        compose.onNodeWithText(text(R.string.work_save)).performClick()
        shows("Aerospace")
        // Text fields are excluded so the match is the displayed name, not the editor's own field.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Acme Corp") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription(text(R.string.work_back))).performClick()
        shows("Acme Corp")
        // Reopened from the list, so the merge starts from the renamed organization.
        partnerPane("Acme Corp")
        // Merged, the other organization is gone, from Work's list too.
        compose.onNodeWithText(text(R.string.work_merge_ellipsis)).performScrollTo().performClick()
        // The search narrows the organizations to the one to merge in.
        compose.onNodeWithContentDescription(text(R.string.work_search_organizations)).performTextInput("Europe")
        shows("Acme Europe")
        tap("Acme Europe")
        compose.onNodeWithText(text(R.string.work_merge)).performClick()
        // The confirmation names the merge as the found organization into the open one.
        shows("Acme Europe -> Acme Corp")
        // Two clickable nodes now read merge; the last one confirms.
        compose.onAllNodes(hasText(text(R.string.work_merge)) and hasClickAction()).onLast().performClick()
        // The merged-in organization is removed from the service's subjects.
        compose.waitUntil(60_000) { desk.subjects.none { it.id == "o2" } }
        // The sheet closes once the merge is through.
        compose.waitUntil(60_000) { compose.onAllNodes(hasContentDescription(text(R.string.work_search_organizations))).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasContentDescription(text(R.string.work_back))).performClick()
        // Work's list no longer shows the merged-in organization.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Acme Europe")).fetchSemanticsNodes().isEmpty() }
        partnerPane("Acme Corp")
        // Deleted after its confirmation, and the tab goes back to its overview; Browse lists it no more.
        compose.onNodeWithText(text(R.string.work_delete)).performScrollTo().performClick()
        // The first delete tap opens a confirmation; the last node with that text confirms it.
        compose.onAllNodes(hasText(text(R.string.work_delete))).onLast().performClick()
        shows(text(R.string.work_browse_subjects))
        // With both organizations gone, the service's subject list is empty.
        assertEquals(emptyList<CrmSubjectWire>(), desk.subjects)
        tap(text(R.string.work_browse_subjects))
        // Browse shows the empty-partners text once no organization is left.
        shows(text(R.string.work_no_partners))
        // Its contact stays, without an organization.
        val wile = runBlocking { account.client.call(WorkExtraRoutes.contact(signed.control.contacts.contacts.keys.single())) }.contact
        // The contact was fetched again from the service: deleting the organization cleared both
        // its organization id and name, and it was not deleted.
        assertEquals(null to null, wile.organizationId to wile.organizationName)
    }

    @Test
    fun anOfferFromBrowseIsSharedAndAcceptedAndALicenceOpens() {
        // The seeded offer is stored again with each line's quantity set to 2.5, so the line reads
        // as a fractional quantity.
        WorkSeeds.offer(signed.control, "o1", "Website", "https://offers.test/o1").let { offer ->
            signed.control.subjectPages.offers["o1"] = offer.copy(lines = offer.lines.map { it.copy(quantity = 2.5) })
        }
        // The licence is tied to an organization by name only, with 12 seats; the licence row is
        // found by that name.
        signed.control.subjectPages.licenses += CrmLicense("l1", product = "Studio", seats = 12, isActive = true, organizationName = "Acme")
        browse()
        shows(text(R.string.work_offers))
        tap(text(R.string.work_offers))
        shows("Website")
        tap("Website")
        shows(text(R.string.work_offer_share_link))
        shows("2.5 × Design")
        tap(text(R.string.work_offer_share_link))
        // Sharing starts a chooser; the link is the EXTRA_TEXT of the intent wrapped in
        // EXTRA_INTENT.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals("https://offers.test/o1", (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT))
        // Accepting asks who accepted, then records it.
        compose.onNodeWithText(text(R.string.work_offer_record_accept)).performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasContentDescription(text(R.string.work_offer_accepted_by))).performTextReplacement("Cleo Client")
        compose.onNodeWithText(text(R.string.work_offer_record_accept)).performScrollTo().performClick()
        // Acceptance is stored on the offer, with the name that was typed.
        compose.waitUntil(60_000) { signed.control.subjectPages.offers.getValue("o1").offer.isAccepted }
        assertEquals("Cleo Client", signed.control.subjectPages.offers.getValue("o1").offer.acceptedByName)
        // The licence group, once the offer is closed.
        compose.onNode(hasContentDescription(text(R.string.work_close))).performClick()
        tap(text(R.string.work_licenses))
        shows("Acme")
        tap("Acme")
        // The licence detail shows its seat count.
        shows("12")
    }
}
