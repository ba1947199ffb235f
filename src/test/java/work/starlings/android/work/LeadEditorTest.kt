/*
 * Tests leads in two ways. One is the SubjectEditorSheet composed directly with a WorkStore. The
 * other is Browse's row menus for rename, edit and win. The control's work desk is seeded
 * beforehand and its stored subjects, tasks and pages are checked afterwards. The WorkStore runs
 * on a test-owned scope, which is cancelled in @After before the control is closed, so no load
 * outlives the server.
 */
package work.starlings.android.work

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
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
import work.starlings.android.OwnerAccount
import work.starlings.android.R
import work.starlings.android.StarlingsTheme
import work.starlings.android.StarlingsWorkspace
import work.starlings.android.api.SignedInControl
import work.starlings.android.workspace.work.LeadPrefill
import work.starlings.android.workspace.work.SubjectEditorSheet
import work.starlings.android.workspace.work.SubjectEditorTarget
import work.starlings.android.workspace.work.SubjectRef
import work.starlings.android.workspace.work.WorkStore
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.KindName
import work.starlings.contracts.KindNames
import work.starlings.stubs.control.subjectPages

/** Leads (create from a prefill; edit, rename and win from Browse) and the workspace's kind names. */
@RunWith(RobolectricTestRunner::class)
class LeadEditorTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val signed = SignedInControl(app)
    private val desk = signed.control.work
    private val account = OwnerAccount(app, StarlingsWorkspace(signed.origin, signed.origin, "Starlings"))
    /**
     * SupervisorJob keeps one failed load from cancelling the store's other work. Main.immediate
     * runs that work on the UI thread the Compose test drives.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @After fun stop() {
        scope.cancel()
        signed.close()
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Waits, through WorkSeeds, until the text is on screen.
     */
    private fun shows(text: String) = WorkSeeds.shows(compose, text)

    private fun browse() {
        WorkSeeds.showWork(compose, account)
        shows(text(R.string.work_browse_subjects))
        compose.onNodeWithText(text(R.string.work_browse_subjects)).performClick()
    }

    /** Scrolls Browse to [title] once it is there. */
    private fun scrollTo(title: String) =
        compose.waitUntil(60_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title)) }.isSuccess }

    /** Opens [title]'s row menu on Browse and picks [action]. */
    private fun menu(title: String, action: Int) {
        scrollTo(title)
        // Picks the overflow button whose ancestor shows the title, so another row's menu is never
        // opened.
        compose.onNode(hasContentDescription(text(R.string.more)) and hasAnyAncestor(hasText(title))).performClick()
        compose.onNodeWithText(text(action)).performClick()
    }

    /**
     * Only the title and notes are prefilled. The remaining fields stay null, so saving shows what
     * the editor supplies itself.
     */
    @Test fun aLeadStartedFromAPrefillLandsOnTheFirstOpenStageWithItsNotes() {
        var saved: CrmSubjectDetailWire? = null
        val target = SubjectEditorTarget(CrmSubjectKind.LEAD, prefill = LeadPrefill("Roof survey", "Asked for a quote", null, null, null, null))
        // The save callback captures the returned detail, and the test polls it to know the save
        // finished.
        compose.setContent { StarlingsTheme { SubjectEditorSheet(WorkStore(account, scope), target, {}) { saved = it } } }
        compose.onNodeWithText(text(R.string.work_save)).performClick()
        compose.waitUntil(60_000) { saved != null }
        val lead = desk.subjects.single { it.kind == CrmSubjectKind.LEAD }
        // The lead is stored with status "Conversations", the stage the test name calls the first
        // open stage.
        assertEquals("Roof survey" to "Conversations", lead.title to lead.status)
        assertEquals("Asked for a quote", saved!!.notes)
    }

    @Test fun aLeadThatFailedToLoadCannotBeSavedOverItsStoredFields() {
        desk.subjects += CrmSubjectWire(id = "l1", kind = CrmSubjectKind.LEAD, title = "Roof survey", status = "Conversations")
        val target = SubjectEditorTarget(CrmSubjectKind.LEAD, SubjectRef(CrmSubjectKind.LEAD, "l1", "Roof survey"))
        // The connection drops while the lead loads, and again on the client's one retry.
        signed.control.dropNext = 2
        compose.setContent { StarlingsTheme { SubjectEditorSheet(WorkStore(account, scope), target, {}) {} } }
        // Waits until loading has ended, here in failure, before checking Save.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText(text(R.string.work_loading))).fetchSemanticsNodes().isEmpty() }
        // With no loaded fields, Save stays disabled, so the stored lead cannot be overwritten by
        // empty ones.
        compose.onNodeWithText(text(R.string.work_save)).assertIsNotEnabled()
    }

    @Test fun aLeadIsEditedRenamedAndWonFromItsMenuOnBrowse() {
        // Sales must be on for the leads' group to appear on Browse.
        desk.salesEnabled = true
        desk.subjects += CrmSubjectWire(id = "l1", kind = CrmSubjectKind.LEAD, title = "Roof survey", status = "Conversations")
        // The task is tied to the lead through leadId, which lets the win be seen moving it to the
        // new project.
        desk.tasks["t1"] = CrmTaskWire(id = "t1", title = "Send quote", status = "open", responsibleParty = "team", leadId = "l1", updatedAt = desk.stamp())
        browse()
        // Rename, trimmed.
        menu("Roof survey", R.string.work_rename_menu)
        // The rename field is the one that can take text and still holds the current title. The
        // input is padded with spaces to check the trim.
        compose.onNode(hasSetTextAction() and hasText("Roof survey")).performTextReplacement(" Roof survey, north wing ")
        compose.onNodeWithText(text(R.string.work_rename)).performClick()
        compose.waitUntil(60_000) { desk.subjects.single { it.id == "l1" }.title == "Roof survey, north wing" }
        // Edit: the stored lead loads and the changed notes are written over it.
        menu("Roof survey", R.string.work_edit_details)
        compose.onNodeWithContentDescription(text(R.string.work_field_notes)).performScrollTo().performTextReplacement("Site visit booked")
        compose.onNodeWithText(text(R.string.work_save)).performClick()
        // The notes are saved on the lead's page detail, stored under "lead:l1".
        compose.waitUntil(60_000) { signed.control.subjectPages.details["lead:l1"]?.notes == "Site visit booked" }
        // Win: a project opens under the lead's name and takes its open task; the lead is closed as won.
        menu("Roof survey", R.string.work_win_menu)
        // The win dialog lists the lead's open task before it is confirmed.
        shows("Send quote")
        compose.onNodeWithText(text(R.string.work_win)).performClick()
        compose.waitUntil(60_000) { desk.subjects.any { it.kind == CrmSubjectKind.PROJECT } }
        // The task now points at the project the win created.
        assertEquals(desk.subjects.single { it.kind == CrmSubjectKind.PROJECT }.id, desk.tasks.getValue("t1").projectId)
        assertEquals("Closed Won", desk.subjects.single { it.id == "l1" }.status)
    }

    @Test fun theWorkspacesNamesForLeadsAndProjectsNameThemOnBrowse() {
        // The workspace renames leads to Deal/Deals and projects to Engagement/Engagements.
        desk.kindNames = KindNames(KindName("Deal", "Deals"), KindName("Engagement", "Engagements"))
        browse()
        // The projects group heading uses the workspace's plural.
        shows("Engagements")
        // The sales footer is formatted with the lead name in lower case, singular then plural.
        scrollTo(text(R.string.work_turn_sales_on_footer, "deal", "deals"))
    }
}
