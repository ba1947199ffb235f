/*
 * Exercises Home's sections through HomeModel and the top-level Home functions against the
 * signed-in app's in-process service. model() builds a HomeModel and runs readHome once, so each
 * test starts from a fully read Home; the test then calls an action and checks both the model's
 * state and what the service stored. Seeds are written into the service before model() is called
 * when the first read must see them.
 */
package work.starlings.android.home

import android.view.View
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.HomeModuleSetting
import work.starlings.android.api.PublicEvent
import work.starlings.android.testing.SignedInApp
import work.starlings.android.work.WorkSeeds
import work.starlings.android.workspace.createNoteFromText
import work.starlings.android.workspace.deleteNoteAndPlay
import work.starlings.android.workspace.home.HomeModel
import work.starlings.android.workspace.answerForwardedItem
import work.starlings.android.workspace.readHome
import work.starlings.android.workspace.respondToInvitation
import work.starlings.android.workspace.saveLayout
import work.starlings.android.workspace.setFollowingRows
import work.starlings.contracts.CalendarEventReply
import work.starlings.contracts.CommercialSummary
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.QuickNotePromotionKind
import work.starlings.contracts.QuickNoteState
import work.starlings.stubs.control.home

/** Home's sections read and written through HomeModel and HomeSetup, as HomeScreen joins them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeModelTest {
    /**
     * A fresh signed-in app per test, closed after it.
     */
    private val signedIn = SignedInApp()
    @After fun stop() = signedIn.close()

    /**
     * readHome runs to completion before the model is handed back.
     */
    private fun model() = HomeModel(signedIn.app.account).also { runBlocking { readHome(it, signedIn.app) } }

    @Test fun readsEverySectionOnItsOwn() {
        val account = signedIn.app.account
        val today = LocalDate.now().toString()
        // Events are seeded before the read; one today with a signup link, one a year ahead.
        signedIn.control.home.events += PublicEvent("e1", "Open studio", today, signupUrl = "https://events.example/e1")
        signedIn.control.home.events += PublicEvent("e2", "Far away", LocalDate.now().plusYears(1).toString())
        val model = HomeModel(account).also { runBlocking { readHome(it, signedIn.app) } }
        // Only today's event is kept; the one a year out is not in the events list.
        assertEquals(listOf("Open studio"), model.events.map { it.title })
        assertTrue(model.upcomingReady && model.workReady && model.roomReady && model.notesReady)
        // No commercial history yet: the card has nothing to show, and nothing else fails.
        assertNull(model.commercial)
        assertTrue(model.commercialReady)
    }

    @Test fun quickNotesAreAddedEditedAndDeleted() {
        val model = model()
        // Surrounding spaces are trimmed before the note is stored, and true reports it was
        // created.
        runBlocking { assertTrue(createNoteFromText(model, "  call the printer ")) }
        val note = model.notes.single()
        assertEquals("call the printer", signedIn.control.work.notes.getValue(note.id).body)
        runBlocking { assertTrue(model.updateNote(note, "call the printer at 3")) }
        assertEquals("call the printer at 3", signedIn.control.work.notes.getValue(note.id).body)
        // Whitespace-only text is refused with false; the single() below confirms no second note
        // appeared.
        runBlocking { assertFalse(createNoteFromText(model, "   ")) }
        runBlocking { deleteNoteAndPlay(model, model.notes.single(), View(signedIn.app)) }
        // Deleting clears both the model's list and the service's stored notes.
        assertTrue(model.notes.isEmpty() && signedIn.control.work.notes.isEmpty())
    }

    @Test fun aQuickNoteIsFiledAsATaskAndMarkedPromoted() {
        val model = model()
        // The project is seeded before the filing options load, so it appears among the subjects.
        val project = WorkSeeds.project(signedIn.control.work, "p1", "Printer")
        runBlocking { createNoteFromText(model, "order toner") }
        val options = runBlocking { model.loadFilingOptions() }
        assertEquals(listOf("Printer"), options.subjects.map { it.title })
        // The title passed here, not the note's text, becomes the task's title.
        runBlocking { model.file(model.notes.single(), QuickNotePromotionKind.TASK, project, null, "Order toner") }
        val task = signedIn.control.work.tasks.values.single()
        assertEquals("Order toner", task.title)
        // Filing keeps the note and marks it promoted rather than removing it.
        assertEquals(QuickNoteState.PROMOTED, model.notes.single().state)
    }

    @Test fun homeSettingsSaveTheLayoutAndFollowingRows() {
        val model = model()
        // Events is switched off, and sortedBy with notes giving false moves notes first; the sort
        // is stable, so the rest keep their order.
        val next = model.layout.map { if (it.id == "events") it.copy(enabled = false) else it }.sortedBy { it.id != "notes" }
        runBlocking { saveLayout(model, next) }
        // The layout is stored under the signed-in member's key.
        val saved = signedIn.control.home.layouts.getValue("robin@org.example").modules
        assertEquals("notes", saved.first().id)
        assertFalse(saved.single { it.id == "events" }.enabled)
        // The model's layout follows the saved order.
        assertEquals(next.map(HomeModuleSetting::id), model.layout.map { it.id })
        runBlocking { setFollowingRows(model, 4) }
        // The row count set here is reflected in the model's preferences.
        assertEquals(4, model.preferences.homeFollowingRows)
    }

    @Test fun invitationsAreAnsweredFromTheInbox() {
        val desk = signedIn.control.work
        // An invitation and a forwarded item are seeded before the read so both reach the inbox.
        WorkSeeds.invitation(desk, "kickoff", "Kickoff")
        WorkSeeds.forwarded(desk, "dentist", "Dentist")
        val model = model()
        val invitation = model.inbox.filterIsInstance<InboxInvitationItem>().single()
        runBlocking { respondToInvitation(model, invitation, CalendarEventReply.ACCEPTED) }
        // Accepting removes the invitation from the model's inbox.
        assertTrue(model.inbox.none { it is InboxInvitationItem })
        runBlocking { answerForwardedItem(model, model.inbox.filterIsInstance<InboxForwardedItem>().single(), add = true) }
        assertTrue(desk.forwarded.isEmpty())
        // Adding the forwarded item clears it from the service and stores an event keyed by
        // calendar and item id.
        assertNotNull(desk.events["primary:dentist"])
        // Neither answer raised an alert on the model.
        assertNull(model.alert)
    }
}
