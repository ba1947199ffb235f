package work.starlings.android.work

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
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
import work.starlings.android.call.until
import work.starlings.android.workspace.work.LeadPrefill
import work.starlings.android.workspace.work.SubjectEditorSheet
import work.starlings.android.workspace.work.SubjectEditorTarget
import work.starlings.android.workspace.work.SubjectRef
import work.starlings.android.workspace.work.WorkStore
import work.starlings.android.workspace.work.rememberKindNames
import work.starlings.contracts.CrmLeadWinResponse
import work.starlings.contracts.CrmSubjectDetailWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.KindName
import work.starlings.contracts.KindNames

/** Leads (job 6: create from a prefill, edit, rename, win) and the workspace's kind names (job 8). */
@RunWith(RobolectricTestRunner::class)
class LeadEditorTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val signed = SignedInControl(app)
    private val desk = signed.control.work
    private val account = OwnerAccount(app, StarlingsWorkspace(signed.origin, signed.origin, "Starlings"))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val store = WorkStore(account, scope)

    @After fun stop() = signed.close()

    @Test fun aLeadStartedFromAPrefillIsSavedEditedRenamedAndWon() {
        var target by mutableStateOf(SubjectEditorTarget(CrmSubjectKind.LEAD, prefill = LeadPrefill("Roof survey", "Asked for a quote", null, null, null, null)))
        var saved: CrmSubjectDetailWire? = null
        compose.setContent { StarlingsTheme { key(target) { SubjectEditorSheet(store, target, {}) { saved = it } } } }
        compose.onNodeWithText(app.getString(R.string.work_save)).performClick()
        compose.waitUntil(10_000) { saved != null }
        val lead = desk.subjects.single { it.kind == CrmSubjectKind.LEAD }
        // A new lead lands on the first open stage of its pipeline, today, with the prefill's notes.
        assertEquals("Roof survey" to "Conversations", lead.title to lead.status)
        assertEquals("Asked for a quote", saved!!.notes)

        // Editing loads the stored lead and writes the changed notes over it.
        saved = null
        target = SubjectEditorTarget(CrmSubjectKind.LEAD, SubjectRef.of(lead))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Asked for a quote").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(app.getString(R.string.work_field_notes)).performScrollTo().performTextReplacement("Site visit booked")
        compose.onNodeWithText(app.getString(R.string.work_save)).performClick()
        compose.waitUntil(10_000) { saved != null }
        assertEquals("Site visit booked", saved!!.notes)

        // Renamed, then won with its task: a project opens under the new name and takes the task.
        desk.tasks["t1"] = CrmTaskWire(id = "t1", title = "Send quote", status = "open", responsibleParty = "team", leadId = lead.id, updatedAt = desk.stamp())
        var won: CrmLeadWinResponse? = null
        scope.launch {
            store.renameSubject(CrmSubjectKind.LEAD, lead.id, " Roof survey, north wing ")
            won = store.winLead(lead.id, desk.subjects.single { it.id == lead.id }.title, listOf("t1"))
        }
        until { won != null }
        assertEquals("Roof survey, north wing", won!!.project.title)
        assertEquals(listOf("t1") to won!!.project.id, won!!.movedTaskIds to desk.tasks.getValue("t1").projectId)
        assertEquals("Closed Won", desk.subjects.single { it.id == lead.id }.status)
    }

    @Test fun theWorkspacesNamesForLeadsAndProjectsNameThemInTheApp() {
        desk.kindNames = KindNames(KindName("Deal", "Deals"), KindName("Engagement", "Engagements"))
        scope.launch { store.loadSubjectState() }
        compose.setContent {
            StarlingsTheme {
                Text(rememberKindNames(account).lead.plural)
                SubjectEditorSheet(store, SubjectEditorTarget(CrmSubjectKind.PROJECT), {}, {})
            }
        }
        compose.waitUntil(10_000) {
            listOf("Deals", app.getString(R.string.work_new_kind, "Engagement")).all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
