/*
 * Exercises the Home tab and the workspace shell under Robolectric, against a signed-in app whose
 * control service can be seeded beforehand and inspected afterwards. Each test seeds state on
 * signedIn.control or in local stores. It then composes either HomeScreen alone through home() or
 * the whole WorkspaceShell through shell(). After that it alternates taps or screen-reader actions
 * with settle polls. The paused compose clock moves only inside settle, so each step waits for its
 * effect before the next one acts. home() wires a recording navigator and callbacks, so tests can
 * check the surfaces opened, the link joined and how often a room was started.
 */
package work.starlings.android.home

import android.provider.Settings
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.onFirst
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.AnnotatedString
import android.app.AlarmManager
import android.content.ClipboardManager
import java.time.Instant
import java.time.LocalDate
import org.robolectric.Shadows.shadowOf
import work.starlings.android.SearchDoor
import work.starlings.android.SearchKind
import work.starlings.android.SearchRow
import work.starlings.android.api.PublicEvent
import work.starlings.android.work.WorkSeeds
import work.starlings.android.workspace.docs.DocsCreateDocument
import work.starlings.android.workspace.docs.DocsData
import work.starlings.android.workspace.team.TeamMedia
import kotlinx.coroutines.runBlocking
import work.starlings.android.workspace.LocalWorkspaceNavigator
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.WorkspaceNavigator
import work.starlings.android.workspace.WorkspaceShell
import work.starlings.android.workspace.calendar.CalendarDisplay
import work.starlings.android.workspace.home.HomeModuleText
import work.starlings.android.workspace.home.HomeRecents
import work.starlings.contracts.CommercialSummary
import work.starlings.contracts.CrmGithubRepo
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.QuickNote
import work.starlings.contracts.QuickNoteSource
import work.starlings.contracts.QuickNoteState
import work.starlings.stubs.control.CalendarEntry
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.control.calendar
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import work.starlings.android.HomeLayout
import org.junit.Before
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.R
import work.starlings.android.call.until
import work.starlings.android.testing.MiddayZone
import work.starlings.android.testing.SignedInApp
import work.starlings.android.widgets.LaunchAction
import work.starlings.android.widgets.WidgetStore
import work.starlings.android.workspace.HomeScreen
import work.starlings.stubs.control.home

/** The Home tab as the shell opens it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * One signed-in app per test instance. It is closed in stop after every test, so seeded
     * control state never carries over between tests.
     */
    private val signedIn = SignedInApp()
    @After fun stop() = signedIn.close()
    @get:Rule val midday = MiddayZone()
    /**
     * Hosts an empty ComponentActivity. setContent replaces its content, and type() reaches into
     * that activity's content view to find the compose view.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Counts onStartRoom calls made by HomeScreen. theRoomCardCopiesItsLinkAndStartsTheRoom
     * expects exactly 1 after a single tap.
     */
    private var started = 0

    @Before fun still() {
        // A zero animator scale asks animations that follow the system setting to finish at once,
        // so sheets and fades don't hold up the settle polls.
        Settings.Global.putFloat(signedIn.app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /**
     * The last link HomeScreen passed to onJoinRoom. It stays null until a meeting row is joined.
     */
    private var joined: String? = null
    /** The surfaces Home's rows opened; the route each was handed is taken from [navigator]. */
    private val opened = mutableListOf<MemberSurface>()
    /**
     * Records every surface opened. take(surface) is later used to read back the route that
     * surface was handed, as in "/docs/document/doc-1".
     */
    private val navigator = WorkspaceNavigator { opened += it }
    /**
     * The signed-in account's address. Seeded guest lists, saved layouts, favorites and recents
     * are all keyed by it, so it must match the account the app signs in as.
     */
    private val me = "robin@org.example"

    /**
     * Composes HomeScreen alone, with the recording navigator and callbacks, instead of the full
     * shell.
     */
    private fun home() {
        val account = signedIn.app.account
        // With autoAdvance off, the test clock moves only in settle. Otherwise Home's endless
        // minute clock would keep Compose from ever going idle.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            CompositionLocalProvider(LocalWorkspaceNavigator provides navigator) {
                HomeScreen(account, onJoinRoom = { joined = it }, onStartRoom = { started++ })
            }
        }
    }

    /**
     * Composes the full shell. The path, when given, is treated as an incoming link, for example a
     * document route or a settings page with a fragment.
     */
    private fun shell(path: String? = null) {
        compose.mainClock.autoAdvance = false
        compose.setContent { WorkspaceShell(signedIn.app.account, {}, {}, incomingPath = path) }
    }

    /**
     * Formats a string resource with its arguments, so assertions follow the app's own wording
     * rather than fixed English.
     */
    private fun text(id: Int, vararg args: Any) = signedIn.app.getString(id, *args)
    /**
     * A substring match on visible text. It is true when any node contains the text, including
     * merged rows.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    // Home's minute clock ticks without end: the test clock only moves in settle, and a tap needs no scrolling.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Each try advances the paused clock by 100 ms and then checks the condition. The block is
     * handed to until, which the tests rely on to repeat it until the condition holds.
     */
    private fun settle(done: () -> Boolean) = until { compose.mainClock.advanceTimeBy(100); done() }
    /**
     * Only clickable nodes whose text matches exactly. onFirst keeps duplicates, such as a tab
     * title also shown as a heading, from failing the lookup.
     */
    private fun tapText(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().tap()
    /**
     * The same matcher as tapText, but it only reports presence. It is used to wait for a button
     * before tapping it.
     */
    private fun tappable(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty()
    /**
     * A substring match on content descriptions. Rows join several parts into one description, for
     * example a title followed by a countdown.
     */
    private fun described(text: String) = compose.onAllNodes(hasContentDescription(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /** Types [words] as the keyboard does into the focused field (the card's note field shows screen readers its label alone). */
    private fun type(words: String) = settle {
        compose.runOnUiThread {
            // Takes the first child of the content view's first child as the compose view.
            // setContent puts it there, so this depends on that layout.
            val root = (compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
            // No input connection yields null, and a refused commit yields false. Either way
            // settle tries again until the field has focus and accepts the text.
            root.onCreateInputConnection(EditorInfo())?.commitText(words, 1) == true
        }
    }
    /** Runs the screen reader's action [label] on the node described by [description]. */
    private fun act(description: String, label: String) {
        // Reads the custom actions of the first node whose description contains the text. Fetching
        // throws when that node has no custom actions.
        val actions = compose.onAllNodes(hasContentDescription(description, substring = true)).onFirst()
            .fetchSemanticsNode().config[SemanticsActions.CustomActions]
        // first throws when no action carries the label. The action runs on the UI thread because
        // it changes composed state.
        compose.runOnUiThread { actions.first { it.label == label }.action() }
    }

    @Test fun homeOpensWithItsSectionsAndTheChecklistSkipsAndTurnsOff() {
        home()
        // Waits for both the setup checklist and the Quick notes section, so the first read has
        // landed before anything is tapped.
        settle { shows(text(R.string.setup_get_started)) && shows(text(R.string.home_quick_notes)) }
        // The skip control's description is the skip phrase formatted with the step's own name, so
        // each step has its own description.
        val skipProfile = text(R.string.setup_skip_step, text(R.string.setup_step_profile))
        compose.onNodeWithContentDescription(skipProfile).tap()
        // The skip's answer lands before turning off, so it can't bring the checklist back.
        settle { "profile" in signedIn.control.home.skipped["robin@org.example"].orEmpty() && !described(skipProfile) }
        compose.onNodeWithContentDescription(text(R.string.setup_turn_off)).tap()
        // Turning off must reach the service (checklistOn false) and also hide the checklist's
        // heading on screen.
        settle { !signedIn.control.home.checklistOn && !shows(text(R.string.setup_get_started)) }
    }

    @Test fun theLauncherShortcutOpensTheNoteEditor() {
        // Set before composing. The screen takes the pending flag on first read and clears it,
        // which the final assertion checks.
        LaunchAction.pendingQuickNote.value = true
        home()
        // Waits until the room card has drawn and a node described as the note field exists,
        // meaning the editor opened without a tap.
        settle { shows(text(R.string.host_start_room)) && compose.onAllNodes(hasContentDescription(text(R.string.home_note))).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(LaunchAction.pendingQuickNote.value)
    }

    @Test fun pullingHomeDownReadsItAgain() {
        home()
        settle { described(text(R.string.home_add_note)) }
        // The screen lets go of a pull while its first read still runs: wait for its indicator to stop.
        settle { compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // Seeded only after the first read has finished, so the note can appear only through the
        // second read that the pull starts.
        signedIn.control.work.notes["n1"] = QuickNote("n1", "water the plants", QuickNoteSource.HOME, state = QuickNoteState.OPEN, createdAt = "2026-01-01T00:00:00Z", updatedAt = "2026-01-01T00:00:00Z")
        // Swipes from just below the top edge to the bottom of the root to trigger
        // pull-to-refresh.
        compose.onRoot().performTouchInput { swipeDown(startY = top + 10f, endY = bottom) }
        settle { described("water the plants") }
    }

    @Test fun aStepOpensItsSettingsPageAndTheChecklistHides() {
        home()
        settle { described(text(R.string.setup_step_profile)) }
        // A step row shares its description with other nodes, so the click action narrows the
        // match to the row itself.
        compose.onNode(hasContentDescription(text(R.string.setup_step_profile)) and hasClickAction()).tap()
        // Seeing the account picture label shows that the profile settings page opened.
        settle { shows(text(R.string.account_picture)) }
        compose.onNodeWithText(text(R.string.settings_done)).tap()
        settle { !shows(text(R.string.account_picture)) }
        compose.onNodeWithContentDescription(text(R.string.setup_hide)).tap()
        settle { !shows(text(R.string.setup_get_started)) }
    }

    @Test fun theRoomCardCopiesItsLinkAndStartsTheRoom() {
        home()
        settle { shows(text(R.string.host_start_room)) && described(text(R.string.home_copy_room_link)) }
        compose.onNodeWithContentDescription(text(R.string.home_copy_room_link)).tap()
        val clip = signedIn.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The clip is passed as the failure message, so a wrong link shows up in the test output.
        assertTrue(clip, clip.endsWith("/room/robin"))
        // Starting the room goes through onStartRoom, so it only bumps the local counter. No
        // navigation is expected.
        compose.onNodeWithText(text(R.string.host_start_room)).tap()
        assertEquals(1, started)
    }

    @Test fun upcomingConnectsGoogleThenJoinsTheNextMeetingAndHidesItFromNext() {
        // Two minutes ahead and accepted by the account, so it becomes the next meeting with a
        // join action.
        val start = Instant.now().plusSeconds(120)
        // A meeting in Ada's room: the service answers it with the room's link.
        signedIn.control.calendar.events += CalendarEntry("standup", "ada@elsewhere.org", "ada@elsewhere.org", "Standup", start, start.plusSeconds(1800),
            roomSlug = "ada").apply { guests[me] = "accepted" }
        val later = Instant.now().plusSeconds(7500)
        // This one has no room slug. It only serves the countdown check and the widget agenda.
        signedIn.control.calendar.events += CalendarEntry("review", "ada@elsewhere.org", "ada@elsewhere.org", "Review", later, later.plusSeconds(1800))
            .apply { guests[me] = "accepted" }
        home()
        // Upcoming offers the connect button before showing any meetings. Tapping it lets the
        // calendar read include the seeded events.
        settle { shows(text(R.string.cal_connect_google)) }
        compose.onNodeWithText(text(R.string.cal_connect_google)).tap()
        settle { described("Standup") }
        // The meeting after it counts down on its row (2h 5m reads "in 2h" for seven minutes).
        val countdown = text(R.string.home_in, text(R.string.home_hours, 2))
        settle { compose.onAllNodes(hasContentDescription("Review, ", substring = true) and hasContentDescription(countdown, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The same read, once it has the calendar preferences too, arms the meeting warnings and feeds the widgets.
        settle { shadowOf(signedIn.app.getSystemService(AlarmManager::class.java)).scheduledAlarms.any { shadowOf(it.operation).savedIntent.action.orEmpty().startsWith("warning:") } }
        // The agenda widget's stored meetings must include the later meeting, which shows the same
        // read reached the widget store.
        assertTrue(WidgetStore.agenda(signedIn.app, signedIn.app.account)!!.meetings.any { it.title == "Review" })
        // Uses whatever label the Standup row's first custom action carries, expecting it to be
        // the join action. The assertion below checks the result.
        act("Standup", compose.onAllNodes(hasContentDescription("Standup", substring = true)).onFirst().fetchSemanticsNode()
            .config[SemanticsActions.CustomActions].first().label)
        // The joined link is the app's origin plus the room path built from the meeting's room
        // slug.
        assertEquals("${signedIn.origin}/room/ada", joined)
        act("Standup", text(R.string.home_hide_from_next))
        // Hiding from Next is saved as a demoted event key in the account's calendar preferences.
        settle { signedIn.control.calendar.book(signedIn.control.signInAs).preferences.demotedEventKeys.orEmpty().isNotEmpty() }
        // Read again (with a meeting since placed), it stays out of Upcoming.
        signedIn.control.calendar.events += CalendarEntry("retro", "ada@elsewhere.org", "ada@elsewhere.org", "Retro", later, later.plusSeconds(1800))
            .apply { guests[me] = "accepted" }
        compose.onRoot().performTouchInput { swipeDown(startY = top + 10f, endY = bottom) }
        settle { described("Retro") }
        // Checked only after Retro appears, so the reread has finished. A stale list would still
        // contain Standup.
        assertFalse(described("Standup"))
    }

    @Test fun aMeetingHiddenOnHomeIsShownInNextAgainFromCalendar() {
        val start = Instant.now().plusSeconds(3600)
        signedIn.control.calendar.events += CalendarEntry("standup", me, me, "Standup", start, start.plusSeconds(1800))
        // Calendar shows the events hidden from Next (its display setting).
        signedIn.app.getSharedPreferences("calendar", 0).edit().putBoolean(CalendarDisplay.KEY_HIDDEN, true).commit()
        shell()
        settle { shows(text(R.string.cal_connect_google)) }
        compose.onNodeWithText(text(R.string.cal_connect_google)).tap()
        settle { described("Standup") }
        act("Standup", text(R.string.home_hide_from_next))
        // Read anew on every call, so each settle sees the service's current preferences.
        val demoted = { signedIn.control.calendar.book(signedIn.control.signInAs).preferences.demotedEventKeys.orEmpty() }
        settle { demoted().isNotEmpty() }
        // Switches tabs by the Calendar surface's title. tapText needs exact text and a click
        // action.
        tapText(text(MemberSurface.CALENDAR.titleResource))
        val standup = hasContentDescription("Standup", substring = true) and hasClickAction()
        settle { compose.onAllNodes(standup).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(standup).onFirst().tap()
        settle { tappable(text(R.string.cal_show_in_next)) }
        tapText(text(R.string.cal_show_in_next))
        // Showing the event in Next from Calendar must clear every demoted key saved from Home.
        settle { demoted().isEmpty() }
        // Home, opened again, reads its Upcoming anew.
        tapText(text(MemberSurface.HOME.titleResource))
        settle { described("Standup") }
    }

    @Test fun theEventsCardOpensAnEventsSignUp() {
        // Dated today, so it falls within the events the Home card shows.
        signedIn.control.home.events += PublicEvent("e1", "Open studio", LocalDate.now().toString(), signupUrl = "https://events.example/e1")
        home()
        settle { described("Open studio") }
        compose.onNodeWithContentDescription("Open studio", substring = true).tap()
        // Robolectric records the started intent rather than launching it. Its data must be the
        // event's sign-up URL.
        assertEquals("https://events.example/e1", shadowOf(compose.activity).nextStartedActivity?.dataString)
    }

    @Test fun aQuickNoteIsAddedFromTheCard() {
        home()
        settle { described(text(R.string.home_add_note)) }
        // The first tap opens the note editor. The same description later belongs to the confirm
        // button.
        compose.onNodeWithContentDescription(text(R.string.home_add_note)).tap()
        settle { described(text(R.string.home_note)) }
        type("buy stamps")
        // After typing, the add button is matched by description and click action so the field
        // itself isn't picked.
        val add = hasContentDescription(text(R.string.home_add_note)) and hasClickAction()
        settle { compose.onAllNodes(add).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(add).tap()
        // The note must reach the service and also appear as a row.
        settle { signedIn.control.work.notes.values.any { it.body == "buy stamps" } && described("buy stamps") }
    }

    @Test fun aQuickNoteIsEditedAndDeletedFromItsRow() {
        signedIn.control.work.notes["n1"] = QuickNote("n1", "call the printer", QuickNoteSource.HOME, state = QuickNoteState.OPEN, createdAt = "2026-01-01T00:00:00Z", updatedAt = "2026-01-01T00:00:00Z")
        home()
        settle { described("call the printer") }
        act("call the printer", text(R.string.home_edit_note))
        // Waits for an editable node described as the note field, meaning the edit action opened
        // the editor.
        settle { compose.onAllNodes(hasSetTextAction() and hasContentDescription(text(R.string.home_note))).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction() and hasContentDescription(text(R.string.home_note))).onFirst()
            .performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("call the printer at 3")) }
        settle { shows("call the printer at 3") }
        tapText(text(R.string.home_save))
        // The existing note is updated in place under its id; no new note is created.
        settle { signedIn.control.work.notes.getValue("n1").body == "call the printer at 3" && described("call the printer at 3") }
        act("call the printer at 3", text(R.string.home_delete))
        // Deleting removes the note from the service entirely, so the map ends empty.
        settle { signedIn.control.work.notes.isEmpty() }
    }

    @Test fun aQuickNoteIsFiledAsATaskFromItsRow() {
        // Seeds one project so the filing sheet has a destination to pick.
        WorkSeeds.project(signedIn.control.work, "p1", "Printer")
        signedIn.control.work.notes["n1"] = QuickNote("n1", "order toner", QuickNoteSource.HOME, state = QuickNoteState.OPEN, createdAt = "2026-01-01T00:00:00Z", updatedAt = "2026-01-01T00:00:00Z")
        home()
        settle { described("order toner") }
        act("order toner", text(R.string.home_file_note))
        settle { described("Printer") }
        compose.onNodeWithContentDescription("Printer", substring = true).tap()
        // The destination must show as selected before creating the task. Otherwise the create
        // button would act without a target.
        settle { compose.onAllNodes(hasContentDescription("Printer", substring = true) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        tapText(text(R.string.home_create_task))
        settle { signedIn.control.work.notes.getValue("n1").state == QuickNoteState.PROMOTED }
        // single fails if filing created no task or more than one.
        assertEquals("order toner", signedIn.control.work.tasks.values.single().title)
    }

    @Test fun quickNotesAreFiledAsAnIssueAndAsAMessage() {
        val desk = signedIn.control.work
        WorkSeeds.project(desk, "p1", "Printer")
        // The project gets a primary repository, which makes it a destination for issues.
        desk.repos["p1"] = listOf(CrmGithubRepo("acme/printer", "acme", "printer", isPrimary = true))
        val bea = ControlService.Owner("owner-bea", "bea@org.example", "Bea Finch").also { signedIn.control.members += it }
        // A direct chat between the signed-in owner and the added member. Filing as a message
        // should land here.
        val chat = signedIn.control.team.direct(signedIn.control.signInAs, listOf(bea.email))
        desk.notes["n1"] = QuickNote("n1", "fix the hinge", QuickNoteSource.HOME, state = QuickNoteState.OPEN, createdAt = "2026-01-01T00:00:00Z", updatedAt = "2026-01-01T00:00:00Z")
        desk.notes["n2"] = QuickNote("n2", "lunch at noon?", QuickNoteSource.HOME, state = QuickNoteState.OPEN, createdAt = "2026-01-01T00:00:00Z", updatedAt = "2026-01-01T00:00:00Z")
        home()
        // Each filing opens the sheet from the note row, picks the kind segment, selects a
        // destination by name and confirms.
        fun file(note: String, kind: Int, to: String, confirm: Int) {
            // The last filing's sheet has left: a note picked while it slides away is dropped with it.
            settle { described(note) && !described(text(R.string.home_destination)) }
            act(note, text(R.string.home_file_note))
            // The segment is described as the destination label, a colon and space, then the
            // kind's label.
            val segment = text(R.string.home_destination) + ": " + text(kind)
            settle { described(segment) }
            compose.onNodeWithContentDescription(segment).tap()
            settle { described(to) }
            compose.onNodeWithContentDescription(to, substring = true).tap()
            // Waits for the selection to register before confirming, as in the single-task test.
            settle { compose.onAllNodes(hasContentDescription(to, substring = true) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
            tapText(text(confirm))
        }
        file("fix the hinge", R.string.home_kind_issue, "Printer", R.string.home_create_issue)
        settle { desk.notes.getValue("n1").state == QuickNoteState.PROMOTED }
        assertEquals("fix the hinge", desk.issues.single().title)
        file("lunch at noon?", R.string.home_kind_message, "Bea Finch", R.string.home_send_message)
        settle { desk.notes.getValue("n2").state == QuickNoteState.PROMOTED }
        // The message text is the note's body, and it is the only message in the chat.
        assertEquals("lunch at noon?", chat.messages.single().text)
    }

    @Test fun anInvitationIsAcceptedFromTheInboxCard() {
        // Seeds an invitation whose event is later stored under the key "primary:kickoff".
        WorkSeeds.invitation(signedIn.control.work, "kickoff", "Kickoff")
        home()
        settle { shows("Accept") }
        tapText("Accept")
        // Accepting sets the single attendee's status on that event to accepted.
        settle { signedIn.control.work.events.getValue("primary:kickoff").attendees.single().status.value == "accepted" }
    }

    @Test fun theWorkCommercialAndQuickAccessCardsShowAndOpenTheirRows() {
        // Open, assigned to the account and due today, so the Work card lists it.
        signedIn.control.work.tasks["t1"] = CrmTaskWire(id = "t1", title = "Order toner", status = "open", responsibleParty = "me", assigneeEmail = me, dueDate = LocalDate.now().toString())
        signedIn.control.home.commercial = CommercialSummary(12, 3, 1200.0, 5000.0, null, "EUR", emptyList())
        // Stores a recent document locally for this account, so Quick access can show it without a
        // server read.
        HomeRecents.remember(signedIn.app, me, SearchRow(SearchKind.DOCUMENT, "doc-1", "Roadmap", "", SearchDoor.Thing(SearchKind.DOCUMENT, "doc-1")))
        home()
        settle { shows("Order toner") && shows("Roadmap") && shows(text(R.string.home_commercial)) }
        tapText("Order toner")
        // A task row opens the Work surface. Only the surface is checked, not its route.
        assertEquals(MemberSurface.WORK, opened.last())
        tapText("Roadmap")
        // take returns the route handed to Docs for the recent item.
        assertEquals("/docs/document/doc-1", navigator.take(MemberSurface.DOCS))
    }

    @Test fun homeSettingsMoveAModuleFromTheSettingsSheet() {
        home()
        settle { described(text(R.string.settings_title)) }
        compose.onNodeWithContentDescription(text(R.string.settings_title)).tap()
        // The index row reads "Home. Opens Home".
        val index = hasContentDescription(text(R.string.settings_page_home) + ".", substring = true) and hasClickAction()
        settle { compose.onAllNodes(index).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(index).tap()
        // The move-up label is formatted with the Quick notes module's title.
        val up = text(R.string.home_move_up, text(HomeModuleText.title("notes")))
        settle { described(up) }
        compose.onNodeWithContentDescription(up).tap()
        // Moving a module saves this account's layout to the service for the first time.
        settle { signedIn.control.home.layouts[me] != null }
        val saved = signedIn.control.home.layouts.getValue(me).modules.map { it.id }
        // The saved order puts notes earlier than HomeLayout's default order does.
        assertTrue(saved.toString(), saved.indexOf("notes") < HomeLayout.modules.map { it.id }.indexOf("notes"))
        // The plural for two following rows. Tapping it stores that count in the calendar
        // preferences.
        val two = signedIn.app.resources.getQuantityString(R.plurals.home_following_count, 2, 2)
        settle { described(two) }
        compose.onNodeWithContentDescription(two).tap()
        settle { signedIn.control.calendar.book(signedIn.control.signInAs).preferences.upcoming.homeFollowingRows == 2L }
        // Hides Quick notes, then shows them again.
        val notes = hasContentDescription(text(HomeModuleText.title("notes"))) and hasClickAction() and isEnabled()
        // Reads the saved notes module's enabled flag after each toggle.
        fun shown() = signedIn.control.home.layouts.getValue(me).modules.single { it.id == "notes" }.enabled
        // The first tap hides the module (false) and the second shows it again (true). Each pass
        // waits for an enabled toggle before tapping.
        listOf(false, true).forEach { on ->
            settle { compose.onAllNodes(notes).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(notes).tap()
            settle { shown() == on }
        }
    }

    @Test fun aDocumentIsStarredAndUnstarredFromItsReader() {
        val account = signedIn.app.account
        // Creates the document through the docs client before the shell opens, so the route below
        // points at a real document.
        val doc = runBlocking { DocsData(account.client, account.snapshots, TeamMedia(account)) { me }.create(DocsCreateDocument("Roadmap")) }
        shell("/docs/document/${doc.id}")
        fun press(label: Int) {
            val star = hasContentDescription(text(label)) and hasClickAction() and isEnabled()
            settle { compose.onAllNodes(star).fetchSemanticsNodes().isNotEmpty() }
            // onFirst allows the star control to appear in more than one place.
            compose.onAllNodes(star).onFirst().tap()
        }
        press(R.string.favorites_star)
        settle { signedIn.control.home.favorites[me].orEmpty().isNotEmpty() }
        // Once starred, the control offers unstar instead. Pressing it must empty the account's
        // favorites.
        press(R.string.favorites_unstar)
        settle { signedIn.control.home.favorites[me].orEmpty().isEmpty() }
    }

    @Test fun theSearchSheetFindsTheWorkspacesMembersAndTasksAndOpensTheirTab() {
        signedIn.control.members += ControlService.Owner("owner-bea", "bea@org.example", "Bea Finch")
        // The task title contains "Roadmap", so a search for the lowercase word should match it.
        signedIn.control.work.tasks["t1"] = CrmTaskWire("t1", "Roadmap review", status = "pending", responsibleParty = "team")
        val account = signedIn.app.account
        // The match sits only in the document's body, not in its title.
        runBlocking { DocsData(account.client, account.snapshots, TeamMedia(account)) { me }.create(DocsCreateDocument("Launch plan", bodyMd = "The roadmap for spring")) }
        shell()
        settle { described(text(R.string.search_title)) }
        compose.onAllNodes(hasContentDescription(text(R.string.search_title)) and hasClickAction()).onFirst().tap()
        settle { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // SetText replaces the query, so the second search doesn't append to the first.
        fun search(words: String) = compose.onAllNodes(hasSetTextAction()).onFirst().performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(words)) }
        search("bea")
        settle { shows("Bea Finch") }
        search("roadmap")
        // Records first, then the Docs body matches as their own section.
        settle { shows("Roadmap review") && shows(text(R.string.search_docs)) && shows("Launch plan") }
        tapText("Roadmap review")
        // Opening a task result selects the Work tab in the shell.
        settle { compose.onAllNodes(hasText(text(MemberSurface.WORK.titleResource)) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aSettingsLinkOpensTheSettingsSheetAtItsPage() {
        // The fragment picks the room page, and the sheet's done button shows that the settings
        // sheet itself opened.
        shell("/settings#settings-room")
        settle { shows(text(R.string.settings_page_room)) && shows(text(R.string.settings_done)) }
    }
}
