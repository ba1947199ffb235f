package work.starlings.android.work

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.StarlingsTheme
import work.starlings.android.StarlingsWorkspace
import work.starlings.android.api.SignedInControl
import work.starlings.android.workspace.work.LicensesGroup
import work.starlings.android.workspace.work.OffersGroup
import work.starlings.android.workspace.work.PartnerPane
import work.starlings.android.workspace.work.SubjectEventPane
import work.starlings.android.workspace.work.SubjectFieldsPane
import work.starlings.android.workspace.work.SubjectRef
import work.starlings.android.workspace.work.SubjectScreen
import work.starlings.android.workspace.work.WorkStore
import work.starlings.contracts.CrmLicense
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.OfferHeader
import work.starlings.contracts.OfferLine
import work.starlings.contracts.OfferResponse
import work.starlings.contracts.OfferTotals
import work.starlings.stubs.control.subjectPages

/** The subject page: its frame and panes, offers and licences, against the stand-in control service. */
@RunWith(RobolectricTestRunner::class)
class SubjectPageTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val signed = SignedInControl(app)
    private val desk = signed.control.work
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val store = WorkStore(OwnerAccount(app, StarlingsWorkspace(signed.origin, signed.origin, "Starlings")), scope)

    @After fun close() {
        scope.cancel()
        signed.close()
    }

    private fun shows(text: String) = compose.waitUntil(60_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun subjectPageOpensAProjectAndSwitchesToItsFields() {
        WorkSeeds.project(desk, "p1", "Apollo")
        compose.setContent { StarlingsTheme { SubjectScreen(store, SubjectRef(CrmSubjectKind.PROJECT, "p1", "Apollo"), {}, { _, _ -> }, onOpenTask = { _, _ -> }) } }
        shows("Apollo")
        compose.onNodeWithText(app.getString(R.string.work_fields), useUnmergedTree = true).performClick()
        shows(app.getString(R.string.work_fields_basic))
    }

    @Test
    fun fieldsPaneSavesAnEditedTitle() {
        WorkSeeds.project(desk, "p1", "Apollo")
        compose.setContent { StarlingsTheme { SubjectFieldsPane(store, SubjectRef(CrmSubjectKind.PROJECT, "p1", "Apollo")) } }
        shows("Apollo")
        compose.onNode(hasSetTextAction() and hasText("Apollo")).performTextReplacement("Apollo two")
        compose.onNodeWithText(app.getString(R.string.work_save)).performClick()
        compose.waitUntil(60_000) { desk.subjects.single().title == "Apollo two" }
        assertEquals("Apollo two", signed.control.subjectPages.details.getValue("project:p1").title)
    }

    @Test
    fun eventPaneShowsWhereAndWhetherItIsPublished() {
        signed.control.subjectPages.details["event:e1"] = CrmSubjectDetailWire("e1", "Summit", status = "open", host = "Hall Nine", published = false)
        compose.setContent { StarlingsTheme { SubjectEventPane(store, SubjectRef(CrmSubjectKind.EVENT, "e1", "Summit")) {} } }
        shows("Hall Nine")
        shows(app.getString(R.string.work_event_not_on_website))
    }

    @Test
    fun partnerPaneShowsTheOrganizationAndDeletesIt() {
        desk.subjects += CrmSubjectWire(id = "o1", kind = CrmSubjectKind.ORGANIZATION, title = "Acme")
        signed.control.subjectPages.details["organization:o1"] = CrmSubjectDetailWire("o1", "Acme", status = "", industry = "Robotics")
        var gone = false
        compose.setContent { StarlingsTheme { PartnerPane(store, SubjectRef(CrmSubjectKind.ORGANIZATION, "o1", "Acme"), {}, {}, onGone = { gone = true }) } }
        shows("Robotics")
        compose.onNodeWithText(app.getString(R.string.work_delete)).performScrollTo().performClick()
        // The confirmation's own Delete removes it.
        compose.onAllNodes(hasText(app.getString(R.string.work_delete))).onLast().performClick()
        compose.waitUntil(60_000) { gone }
        assertEquals(emptyList<CrmSubjectWire>(), desk.subjects)
    }

    @Test
    fun anOfferOpensFromItsGroupIsSharedAndAccepted() {
        signed.control.subjectPages.offers["o1"] = offer("o1", "Website", "https://offers.test/o1")
        compose.setContent { StarlingsTheme { OffersGroup(store) } }
        compose.onNodeWithText(app.getString(R.string.work_offers)).performClick()
        shows("Website")
        compose.onNodeWithText("Website").performClick()
        compose.onNodeWithText(app.getString(R.string.work_offer_share_link)).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals("https://offers.test/o1", (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT))
        // Accepting asks who accepted, then records it.
        compose.onNodeWithText(app.getString(R.string.work_offer_record_accept)).performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasContentDescription(app.getString(R.string.work_offer_accepted_by))).performTextReplacement("Cleo Client")
        compose.onNodeWithText(app.getString(R.string.work_offer_record_accept)).performScrollTo().performClick()
        compose.waitUntil(60_000) { signed.control.subjectPages.offers.getValue("o1").offer.isAccepted }
        assertEquals("Cleo Client", signed.control.subjectPages.offers.getValue("o1").offer.acceptedByName)
    }

    @Test
    fun aLicenceOpensFromItsGroup() {
        signed.control.subjectPages.licenses += CrmLicense("l1", product = "Studio", seats = 12, isActive = true, organizationName = "Acme")
        compose.setContent { StarlingsTheme { LicensesGroup(store) } }
        compose.onNodeWithText(app.getString(R.string.work_licenses)).performClick()
        shows("Acme")
        compose.onNodeWithText("Acme").performClick()
        shows("12")
    }

    private fun offer(id: String, title: String, link: String) = OfferResponse(
        OfferHeader(id, title, "sent", "sent", false, false, link = link, currency = "EUR", linkIds = emptyList(), totalAmount = 1200.0, isAccepted = false),
        listOf(OfferLine("l1", isCustom = true, name = "Design", isRecurring = false, price = 1200.0, quantity = 1.0, isOptional = false, hideDescription = false, displayPrice = 1200.0)),
        OfferTotals("EUR", 1.0, true, false, 1200.0, 0.0, 0.0, 1200.0, 0.0, 0.0, 1200.0, 1200.0, 0.0, 1200.0, 0.0, 1200.0, 0.0, 0.0, 0.0, 0.0, false),
        emptyList(),
    )
}
