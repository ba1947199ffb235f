/*
 * Opens project and organization pages in the Work tab by link and checks two things: each
 * overview section, once unfolded, shows what was seeded into the control service, and actions
 * taken there reach that service. Both tests seed first, then open the page, then for each section
 * call unfold and poll with shows, because sections start folded and load asynchronously. Writes
 * are confirmed by polling the control service's own lists with until, not by the screen alone.
 */
package work.starlings.android.work

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import work.starlings.android.R
import work.starlings.android.call.until
import work.starlings.android.testing.SignedInApp
import work.starlings.android.workspace.docs.DocsCreateDocument
import work.starlings.android.workspace.docs.DocsSubject
import work.starlings.android.workspace.work.WorkStore
import work.starlings.contracts.CrmContactDetail
import work.starlings.contracts.CrmDecision
import work.starlings.contracts.CrmGoal
import work.starlings.contracts.CrmLicense
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.DecisionSource
import work.starlings.contracts.GoalStatus
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.control.subjectPages

/** The subject overview, opened in the Work tab, against the stand-in: a project's goals, decisions, documents and responsible person; an organization's detail, contacts, offers and licenses. */
// A tall screen, so the list composes every card.
@Config(qualifiers = "w400dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class SubjectOverviewTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Owns the app and control service; stop closes them after each test.
     */
    private val signedIn = SignedInApp()
    private val app = signedIn.app
    private val control = signedIn.control
    /**
     * Used only to create a document through the docs client before the page opens, so the
     * Documents section has something to list.
     */
    private val store = WorkStore(app.account, MainScope())

    @After fun stop() = signedIn.close()

    /** The subject's page as the Work tab opens it from a link. */
    private fun open(subject: CrmSubjectWire) = WorkSeeds.showWork(compose, app.account, "/work/${subject.kind.value}/${subject.id}")

    /**
     * Repeats the existence check until it stops throwing, so the test waits for asynchronous
     * content without a fixed delay.
     */
    private fun shows(text: String) = until { runCatching { compose.onNodeWithText(text, useUnmergedTree = true).assertExists() }.isSuccess }
    // The section's title, below the pane switcher (which names Documents too).
    private fun unfold(title: Int) = compose.onAllNodesWithText(app.getString(title), useUnmergedTree = true).onLast().performClick()

    @Test
    fun aProjectsGoalsAreSettledAndAddedDecisionsRecordedDocumentsListedAndAColleagueMadeResponsible() {
        // A member is added so the team section has a colleague to make responsible.
        control.members += ControlService.Owner("owner-ada", "ada@org.example", "Ada Lovelace")
        val project = WorkSeeds.project(control.work, "p1", "Apollo")
        // Goals are stored as pairs of subject id and goal, which is why later checks read first
        // and second.
        control.work.goals += "p1" to CrmGoal("g1", "Ship the beta", GoalStatus.OPEN, createdAt = "2026-03-01T09:00:00Z")
        control.team.decisions += CrmDecision("d1", CrmSubjectKind.PROJECT, "p1", "Native first", DecisionSource.MANUAL, decidedAt = "2026-03-01T09:00:00Z")
        // The document is tied to the project by kind "project" and subject id p1; runBlocking
        // finishes the create before the page opens.
        runBlocking { store.docs.create(DocsCreateDocument("Launch plan", subjects = listOf(DocsSubject(kind = "project", subjectId = "p1")))) }
        open(project)

        unfold(R.string.work_goals)
        shows("Ship the beta")
        compose.onNodeWithText("Ship the beta", useUnmergedTree = true).performClick()
        // The goal's sheet offers the met action; the check below waits for the service to record
        // MET.
        compose.onNodeWithText(app.getString(R.string.work_goal_met)).performClick()
        // Only one goal exists at this point, so single does not throw.
        until { control.work.goals.single().second.status == GoalStatus.MET }
        compose.onNodeWithContentDescription(app.getString(R.string.work_new_goal_label)).performClick()
        // The new-goal sheet is assumed to hold exactly one text field; a second field would make
        // onNode fail.
        compose.onNode(hasSetTextAction()).performTextInput("Open the doors")
        // A target date switched on stays when the day picker is closed with no day picked.
        compose.onNodeWithContentDescription(app.getString(R.string.work_target_date)).performClick()
        compose.onNodeWithText(app.getString(R.string.work_by)).performClick()
        compose.onNodeWithText(app.getString(R.string.work_done)).performClick()
        compose.onNodeWithText(app.getString(R.string.work_save)).performClick()
        until { control.work.goals.any { it.first == "p1" && it.second.title == "Open the doors" } }
        // Switching the target date on without picking a day stores today's date, in ISO form, as
        // the goal's target.
        assertEquals(LocalDate.now().toString(), control.work.goals.single { it.second.title == "Open the doors" }.second.targetDate)

        unfold(R.string.work_decisions)
        shows("Native first")
        compose.onNodeWithContentDescription(app.getString(R.string.work_record_decision_label)).performClick()
        // The decision sheet, like the goal sheet, is assumed to have a single text field.
        compose.onNode(hasSetTextAction()).performTextInput("Ship on Fridays")
        compose.onNodeWithText(app.getString(R.string.work_save)).performClick()
        until { control.team.decisions.any { it.subjectId == "p1" && it.body == "Ship on Fridays" } }
        shows("Ship on Fridays")

        unfold(R.string.work_documents)
        shows("Launch plan")

        // The team section lists the members added above.
        unfold(R.string.work_ctx_team)
        shows("Ada Lovelace")
        // A long press opens the member's menu, where make-responsible is offered.
        compose.onNodeWithText("Ada Lovelace", useUnmergedTree = true).performTouchInput { longClick() }
        compose.onNodeWithText(app.getString(R.string.work_make_responsible)).performClick()
        // Making a colleague responsible stores that member's email on the subject.
        until { control.work.subjects.single { it.id == "p1" }.responsibleEmail == "ada@org.example" }
        shows(app.getString(R.string.work_responsible))
    }

    @Test
    fun anOrganizationShowsItsDetailContactsOffersAndLicenses() {
        // The subtitle is what the organization's page shows as its detail.
        val acme = CrmSubjectWire(id = "o1", kind = CrmSubjectKind.ORGANIZATION, title = "Acme", subtitle = "Rockets and anvils").also { control.work.subjects += it }
        control.contacts.contacts["c1"] = CrmContactDetail("c1", "Wile Coyote", "Buyer", "o1", "Acme", emails = emptyList(), projects = emptyList(), leads = emptyList(), interactions = emptyList(), metBy = emptyList())
        // The offer and the licence are both tied to o1, so they appear in that organization's
        // sections.
        WorkSeeds.offer(control, "f1", "Anvil bundle", organizationId = "o1")
        control.subjectPages.licenses += CrmLicense("l1", isActive = true, organizationId = "o1")
        open(acme)

        shows("Rockets and anvils")
        unfold(R.string.work_contacts)
        shows("Wile Coyote")
        unfold(R.string.work_offers)
        shows("Anvil bundle")
        unfold(R.string.work_licenses)
        // A licence row shows a generic licence label, so the test looks for that string rather
        // than an id.
        shows(app.getString(R.string.work_license))
        // A contact opens its own page.
        compose.onNodeWithText("Wile Coyote", useUnmergedTree = true).performClick()
        // The contact's own page is recognised by its merge action, which the organization page
        // does not show at this point.
        until { runCatching { compose.onNodeWithText(app.getString(R.string.work_merge_ellipsis)).assertExists() }.isSuccess }
    }
}
