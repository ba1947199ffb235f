/*
 * Drives a subject's interaction history through its Compose screens under Robolectric, then
 * checks what the control service's interaction map holds afterwards. Each test seeds interactions
 * with logged, which writes them straight into desk.interactions. It then either opens the whole
 * Work tab at a project's interactions pane, or composes one pane, reader or editor against a
 * WorkStore and a SubjectHistoryState bound to project p1. settle keeps idling Compose until a
 * condition holds, so checks wait for the store's coroutines on the main dispatcher. The last two
 * tests call InteractionDraft and HistoryTimeline directly, with no screen.
 */
package work.starlings.android.work

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.R
import work.starlings.android.call.until
import work.starlings.android.testing.SignedInApp
import work.starlings.android.workspace.work.HistoryTimeline
import work.starlings.android.workspace.work.InteractionDraft
import work.starlings.android.workspace.work.InteractionEditorSheet
import work.starlings.android.workspace.work.InteractionFilter
import work.starlings.android.workspace.work.InteractionReader
import work.starlings.android.workspace.work.SubjectHistoryPane
import work.starlings.android.workspace.work.SubjectHistoryState
import work.starlings.android.workspace.work.SubjectRef
import work.starlings.android.workspace.work.WorkStore
import work.starlings.contracts.CrmInteraction
import work.starlings.contracts.CrmInteractionType
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.Patch

/** Job 5, the history: a subject's interactions listed on its page, filtered by type, logged, edited and deleted. */
@RunWith(RobolectricTestRunner::class)
class SubjectHistoryTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Owns the app and the control service for one test; stop closes it after each test.
     */
    private val signedIn = SignedInApp()
    /**
     * The control service's history side; its interactions map, keyed by id, is what tests seed
     * and what they check after a save or delete.
     */
    private val desk = signedIn.control.history
    /**
     * SupervisorJob keeps one failed store call from cancelling the others, and Main.immediate
     * runs launched work at once when already on the main thread, where Robolectric runs the test.
     */
    private val store = WorkStore(signedIn.app.account, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate))
    /**
     * Matches the project that WorkSeeds.project creates in the tests that open the full Work tab,
     * so the directly composed panes and the tab agree on p1.
     */
    private val project = SubjectRef(CrmSubjectKind.PROJECT, "p1", "Roof repair")
    /**
     * Shared by the tests that compose the pane, reader or editor directly; the reader and editor
     * get the same instance so a save or delete can update the list it holds.
     */
    private val history = SubjectHistoryState(store, project)

    @After fun stop() = signedIn.close()

    private fun text(id: Int) = signedIn.app.getString(id)

    /** Waits for [done], letting the screen's coroutines and the main looper run meanwhile. */
    private fun settle(done: () -> Boolean) = until { compose.waitForIdle(); done() }

    /**
     * The id is "ix-" plus the title, so titles must differ within one test or a later call
     * replaces the earlier entry in desk.interactions. For example, logged("Budget call") is
     * stored and returned as "ix-Budget call", typed CALL, under p1.
     */
    private fun logged(title: String, type: CrmInteractionType = CrmInteractionType.CALL, projectId: String = "p1", at: String? = "2026-03-02T09:00:00Z") =
        CrmInteraction("ix-$title", title, type, occurredAt = at, projectId = projectId, contacts = emptyList())
            .also { desk.interactions[it.id] = it }

    /**
     * The second interaction belongs to p2, so its absence from the p1 pane shows that the pane
     * lists only the subject's own interactions.
     */
    @Test fun theHistoryPaneOfTheSubjectPageListsItsInteractionsAndOneIsOpenedAndEdited() {
        WorkSeeds.project(signedIn.control.work, "p1", "Roof repair")
        val call = logged("Budget call")
        logged("Another project's call", projectId = "p2")
        WorkSeeds.showWork(compose, signedIn.app.account, "/work/project/p1?pane=interactions")
        // The pane loads asynchronously, so nothing is clicked until the seeded title is on
        // screen.
        settle { compose.onAllNodesWithText("Budget call").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Another project's call").assertDoesNotExist()
        compose.onNodeWithText("Budget call").performClick()
        compose.onNodeWithText(text(R.string.work_edit)).performClick()
        compose.onNodeWithContentDescription(text(R.string.work_title_field)).performTextReplacement("Budget review")
        compose.onNodeWithText(text(R.string.work_save)).performClick()
        // The editor has closed once no title field is left, and only then is the list checked for
        // the new title.
        settle { compose.onAllNodesWithContentDescription(text(R.string.work_title_field)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Budget review").assertExists()
        // The title changed while projectId stayed p1, so the edit did not move the interaction
        // off its subject.
        assertEquals(listOf("Budget review", "p1"), desk.interactions.getValue(call.id).let { listOf(it.title, it.projectId) })
    }

    @Test fun theFilterKeepsOneTypeOfInteraction() {
        logged("Budget call")
        logged("Site notes", CrmInteractionType.NOTE)
        // The pane is composed alone, with an empty callback, so the filter is tested without the
        // tab around it.
        compose.setContent { SubjectHistoryPane(history) {} }
        // Waits until the state has loaded both interactions; opening the filter before that could
        // hide a row that had not arrived yet.
        settle { history.interactions.size == 2 }
        // The filter menu opens from the button that reads as all types, which is its label while
        // no type is chosen.
        compose.onNodeWithText(text(R.string.work_ix_all_types)).performClick()
        // Searches the unmerged tree, so the menu item's text is found even if Compose merged it
        // into its parent's semantics.
        compose.onNodeWithText(text(R.string.work_calls), useUnmergedTree = true).performClick()
        compose.onNodeWithText("Budget call").assertExists()
        compose.onNodeWithText("Site notes").assertDoesNotExist()
    }

    @Test fun aNewInteractionIsLoggedUnderTheSubjectFromItsPage() {
        WorkSeeds.project(signedIn.control.work, "p1", "Roof repair")
        WorkSeeds.showWork(compose, signedIn.app.account, "/work/project/p1?pane=interactions")
        settle { compose.onAllNodesWithContentDescription(text(R.string.work_log)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(text(R.string.work_log)).performClick()
        compose.onNodeWithContentDescription(text(R.string.work_title_field)).performTextInput("Kick-off call")
        compose.onNodeWithText(text(R.string.work_save)).performClick()
        // The save is asynchronous, so the test waits for the stored entry before reading it.
        settle { desk.interactions.isNotEmpty() }
        val stored = desk.interactions.values.single()
        // Only the title was typed, so the subject p1 comes from the page and the type "call" is
        // the new draft's default.
        assertEquals(listOf("Kick-off call", "p1", "call"), listOf(stored.title, stored.projectId, stored.type.value))
        // The pane lists it.
        settle { compose.onAllNodesWithText("Kick-off call").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aDeletedInteractionLeavesTheHistory() {
        val call = logged("Budget call")
        var back = false
        // The reader gets the stored interaction and a callback; back turns true once the reader
        // closes itself after the delete.
        compose.setContent { InteractionReader(store, history, call, null) { back = true } }
        compose.onNodeWithText(text(R.string.work_delete)).performClick()
        // The first delete opens a confirmation, which adds a second node with the same text; the
        // last one confirms.
        compose.onAllNodesWithText(text(R.string.work_delete)).onLast().performClick()
        settle { back }
        assertTrue(desk.interactions.isEmpty())
    }

    @Test fun aWrittenSummaryShowsUnderTheSummaryTitle() {
        // The summary is set on a copy after logging, so only the object passed to the reader
        // carries it, not the stored entry; the test checks what the reader renders from its
        // argument.
        val call = logged("Budget call").copy(summaryMarkdown = "Agreed on the budget")
        compose.setContent { InteractionReader(store, history, call, null) {} }
        compose.onNodeWithText("Agreed on the budget").assertExists()
        compose.onNodeWithText(text(R.string.work_ix_summary)).assertExists()
    }

    @Test fun aRefusedSaveKeepsTheEditorOpenAndSaysWhy() {
        val call = logged("Budget call")
        var saved = false
        // The editor starts from a draft of the stored interaction; saved turns true only if the
        // sheet reports a successful save.
        compose.setContent { InteractionEditorSheet(store, history, InteractionDraft.editing(call, project), {}) { saved = true } }
        // Emptying the map after the sheet is up makes the save target an id the service no longer
        // holds, so the save is refused.
        desk.interactions.clear()
        compose.onNodeWithText(text(R.string.work_save)).performClick()
        // The refusal must be shown in the open editor, and the save callback must not run.
        settle { compose.onAllNodesWithText("That interaction is gone").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(saved)
    }

    /**
     * Pure checks on InteractionDraft: canSave and the update built from an edit, with no screen.
     */
    @Test fun draftsNeedATitleASubjectAndAWebLinkAndAnEditSendsOnlyWhatChanged() {
        val draft = InteractionDraft.new(project, null).copy(title = "Call")
        assertTrue(draft.canSave)
        // Contacts alone are no subject; a link must be http(s) with a host.
        assertFalse(draft.copy(project = null).canSave)
        // An ftp link is refused, although it has a host, because the scheme must be http or
        // https.
        assertFalse(draft.copy(url = "ftp://example.org").canSave)
        // A title of only spaces counts as empty.
        assertFalse(draft.copy(title = "  ").canSave)
        // The draft starts from the stored interaction, so its update carries only the title and
        // summary that differ from it.
        val update = InteractionDraft.editing(logged("Budget call"), project).copy(title = "Budget review", summary = "Agreed").update
        assertEquals("Budget review", update.title)
        assertEquals(Patch.Value("Agreed"), update.summaryMarkdown)
        // Unchanged fields are left out: type and contactIds are null, and projectId is
        // Patch.Omit, which keeps the value on the server rather than clearing it.
        assertNull(update.type)
        assertEquals(Patch.Omit, update.projectId)
        assertNull(update.contactIds)
    }

    /**
     * Today is fixed, so each seeded time falls into a known group: the default time is today, the
     * next is the day before, an earlier one gets its own day, and a blank time counts as undated.
     */
    @Test fun theTimelineGroupsByDayNewestFirstWithUndatedLast() {
        val today = LocalDate.of(2026, 3, 2)
        // Entries go in out of order; the expected group order proves the sort is newest first and
        // not insertion order.
        val groups = HistoryTimeline.groups(
            listOf(logged("Old", at = "2026-02-20T10:00:00Z"), logged("Undated", at = " "), logged("Now"), logged("Yesterday's", at = "2026-03-01T10:00:00Z")),
            emptyList(), InteractionFilter.ALL, today, ZoneOffset.UTC,
        )
        // The On group carries its date and a millisecond value, both pinned exactly, while Today,
        // Yesterday and Undated carry none.
        assertEquals(
            listOf(HistoryTimeline.Day.Today, HistoryTimeline.Day.Yesterday, HistoryTimeline.Day.On(LocalDate.of(2026, 2, 20), 1771545600000), HistoryTimeline.Day.Undated),
            groups.map { it.day },
        )
        // The cast assumes every row in this group is an interaction entry; with no second list
        // passed, only interactions are grouped.
        assertEquals(listOf("Now"), groups.first().rows.map { (it as HistoryTimeline.Entry.Interaction).interaction.title })
    }
}
