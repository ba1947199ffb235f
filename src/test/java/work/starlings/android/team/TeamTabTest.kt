/*
 * Drives the composed Team tab from TeamStandIn through the Compose test APIs. Each effect is
 * checked both on screen and in the ControlService's team, calendar and work state. Each test
 * seeds the service, composes stand.Tab(), then waits with a helper that settles composition
 * before every check. Notices are read from Robolectric's NotificationManager shadow, and links
 * are followed by calling the navigator directly. Some tests call the store's refresh methods to
 * pull in changes made on the service mid-test.
 */
package work.starlings.android.team

import android.Manifest
import android.app.NotificationManager
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import work.starlings.android.R
import work.starlings.android.api.CalendarRoutes
import work.starlings.android.workspace.team.PeerDaySchedule
import work.starlings.android.workspace.work.WorkFormat
import work.starlings.android.workspace.MemberSurface
import work.starlings.contracts.CalendarAndroidExchangeRequest
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.CrmTaskWire
import work.starlings.contracts.PeerIntent
import work.starlings.contracts.RingKind
import work.starlings.stubs.control.addAccount
import work.starlings.stubs.control.calendar
import work.starlings.stubs.control.calendarSeries
import work.starlings.stubs.control.calls
import work.starlings.stubs.control.roomSlug

/** The Team tab's jobs, from the tab: roster and badge, status (focus, appear offline), waving, calling, rings (shade, banner, dismissed or answered), message notices, person links, groups, About (our days compared, the work between us). */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h2000dp")
class TeamTabTest {
    @get:Rule val compose = createComposeRule()
    /**
     * A fresh TeamStandIn per test, with Robin signed in before any content is set.
     */
    private val stand = TeamStandIn()

    @After fun stop() = stand.close()

    /** Waits, the composition kept current, until [done]. */
    private fun until(done: () -> Boolean) = work.starlings.android.call.until { compose.waitForIdle(); done() }

    /**
     * Matches substrings, so a formatted string is found inside a longer label.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clicks the first exact match. Where a menu repeats the current status, the tests click
     * onLast instead.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().performClick()
    private fun string(id: Int, vararg args: Any) = stand.app.getString(id, *args)
    /**
     * Every notification currently posted, read through Robolectric's shadow.
     */
    private val notifications get() = shadowOf(stand.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun theTabListsPeopleAgentsAndConversationsChecksInAndBadgesTheUnread() {
        // Bea's message is posted before composition, so the first load already sees one unread
        // thread.
        stand.team.post(stand.direct(stand.bea), stand.bea, "Lunch?")
        compose.setContent { stand.Tab() }
        until { shows("Bea Finch") && shows("Scout") && shows("Team tab") }
        // The store counts one unread thread, and a node reading 1 appears for the badge.
        until { stand.store.unreadTeamCount == 1 && compose.onAllNodesWithText("1", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // Opening the tab checked Robin in, so the service now holds a last-seen time for Robin.
        assertTrue(stand.team.presenceOf(stand.robin.email).lastSeenAt > 0)
    }

    @Test fun settingMyStatusReachesTheTeam() {
        compose.setContent { stand.Tab() }
        until { shows(string(R.string.team_status_value, string(R.string.presence_available))) }
        // The status row is labelled with the current status. Tapping it opens the choices.
        tap(string(R.string.team_status_value, string(R.string.presence_available)))
        tap(string(R.string.presence_dnd))
        until { shows(string(R.string.team_status_value, string(R.string.presence_dnd))) }
        // Choosing DND sets a dndUntil later than the service's clock.
        assertTrue((stand.team.presenceOf(stand.robin.email).dndUntil ?: 0) > stand.team.now())
    }

    @Test fun focusingAndAppearingOfflineReachTheTeamAndTheReminderBringsMeBack() {
        val status = { id: Int -> string(R.string.team_status_value, string(id)) }
        // onLast picks the menu entry rather than an earlier node with the same text.
        val choose = { id: Int -> compose.onAllNodes(hasText(string(id))).onLast().performClick() }
        compose.setContent { stand.Tab() }
        until { shows(status(R.string.presence_available)) }
        tap(status(R.string.presence_available))
        choose(R.string.presence_focused)
        until { shows(status(R.string.presence_focused)) && stand.team.presenceOf(stand.robin.email).intent == PeerIntent.FOCUSED }
        tap(status(R.string.presence_focused))
        choose(R.string.presence_offline)
        // Appearing offline makes Robin invisible on the service and shows a reminder. Tapping the
        // reminder clears the invisibility and returns the status to available.
        until { shows(string(R.string.team_appear_offline_reminder)) && stand.team.presenceOf(stand.robin.email).invisible }
        tap(string(R.string.team_appear_offline_reminder))
        until { !stand.team.presenceOf(stand.robin.email).invisible && shows(status(R.string.presence_available)) }
    }

    @Test fun wavingRingsTheColleague() {
        compose.setContent { stand.Tab() }
        until { shows(string(R.string.team_wave)) }
        tap(string(R.string.team_wave))
        // Rings are keyed by recipient email.
        until { stand.team.rings[stand.bea.email]?.kind == RingKind.WAVE }
    }

    @Test fun aCallAsksThenJoinsOnceTheyAreInTheirMeeting() {
        compose.setContent { stand.Tab() }
        until { shows(string(R.string.team_call)) }
        tap(string(R.string.team_call))
        // A call to an available Bea rings her with kind CALL and shows the asking state.
        until { stand.team.rings[stand.bea.email]?.kind == RingKind.CALL && shows(string(R.string.team_asking)) }
        // Starting Bea's own room puts her in a meeting, and refresh pulls that in at once. The
        // call then joins that room, which is recorded in joined, and the asking state clears.
        stand.control.calls.start(roomSlug(stand.bea))
        runBlocking { stand.store.refresh() }
        until { stand.joined == listOf(roomSlug(stand.bea)) && !shows(string(R.string.team_asking)) }
    }

    @Test fun anIncomingWaveShowsInTheShadeAndTheBannerAndIsDismissed() {
        // Bea waves at Robin before the tab composes, so the ring is there on the first load.
        stand.team.ring(stand.bea, stand.robin.email, RingKind.WAVE)
        compose.setContent { stand.Tab() }
        until { shows(string(R.string.team_ring_wave, "Bea Finch")) && notifications.isNotEmpty() }
        tap(string(R.string.team_ring_dismiss))
        // Dismissing clears the ring on the service, cancels the shade notification and removes
        // the banner.
        until { stand.team.rings.isEmpty() && notifications.isEmpty() && !shows(string(R.string.team_ring_wave, "Bea Finch")) }
    }

    @Test fun anIncomingCallIsAnsweredFromMyOwnRoom() {
        stand.team.ring(stand.bea, stand.robin.email, RingKind.CALL)
        val asked = mutableListOf<Any?>()
        // A registry that only records each launch's input, so the tab's permission request can be
        // checked without a real activity.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) { asked += input }
        }
        compose.setContent {
            // Provided above Tab, so the screen's launchers register with the recording registry.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) { stand.Tab() }
        }
        until { shows(string(R.string.team_ring_call, "Bea Finch")) }
        // Open room answers the call: the ring must be gone and exactly one launch, for
        // RECORD_AUDIO, must have been made.
        tap(string(R.string.team_ring_open_room))
        // My own room starts once the microphone may be used.
        until { stand.team.rings.isEmpty() && asked == listOf(Manifest.permission.RECORD_AUDIO) }
    }

    @Test fun aFreshMessageIsAnnouncedAndOpensItsThread() {
        val thread = stand.direct(stand.bea)
        // The first message is posted before composition, so it belongs to the first frame, which
        // is only recorded and not announced.
        stand.team.post(thread, stand.bea, "First")
        compose.setContent { stand.Tab() }
        // Waits until the store has taken that first frame, so the next post counts as fresh.
        until { stand.store.homeMessagesReady }
        stand.team.post(thread, stand.bea, "Are you there?")
        // refreshThreads pulls in the second message at once, which produces the notice.
        runBlocking { stand.store.refreshThreads() }
        until { notifications.isNotEmpty() }
        // The notice's content intent carries the thread path as the WORKSPACE_PATH extra.
        val open = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals("/team/thread/${thread.id}", open.getStringExtra("work.starlings.android.extra.WORKSPACE_PATH"))
        // Opening the same path through the navigator shows the thread's latest message.
        compose.runOnUiThread { stand.navigator.open(MemberSurface.TEAM, "/team/thread/${thread.id}") }
        until { shows("Are you there?") }
    }

    @Test fun aThreadLinkOpensMyNotesToSelf() {
        // direct with nobody else is Robin's thread with Robin alone: the notes to self.
        val notes = stand.direct()
        stand.team.post(notes, stand.robin, "Buy milk")
        compose.setContent { stand.Tab() }
        until { shows("Bea Finch") }
        // Following its link opens that thread, with the note-writing prompt and the earlier note.
        compose.runOnUiThread { stand.navigator.open(MemberSurface.TEAM, "/team/thread/${notes.id}") }
        until { shows(string(R.string.team_write_note)) && shows("Buy milk") }
    }

    @Test fun aPersonLinkOpensTheirConversationAndWavesBack() {
        compose.setContent { stand.Tab() }
        until { shows("Bea Finch") }
        // The do=wave verb both opens Bea's conversation and sends her a wave.
        compose.runOnUiThread { stand.navigator.open(MemberSurface.TEAM, "/team/person/bea?do=wave") }
        until { stand.team.rings[stand.bea.email]?.kind == RingKind.WAVE && shows(string(R.string.team_message_to, "Bea")) }
    }

    @Test fun aNewGroupOpensItsConversation() {
        // Cy is added as a third member before composition, so Cy can be picked.
        val cy = work.starlings.stubs.control.ControlService.Owner("owner-cy", "cy@org.example", "Cy Wren").also { stand.control.members += it }
        compose.setContent { stand.Tab() }
        until { shows("Cy Wren") }
        compose.onNodeWithContentDescription(string(R.string.team_new_group)).performClick()
        // Once the picker is open, Bea Finch appears more than once. The second node is taken as
        // the picker's entry, and the same is done for Cy.
        until { compose.onAllNodes(hasText("Bea Finch")).fetchSemanticsNodes().size > 1 }
        compose.onAllNodes(hasText("Bea Finch"))[1].performClick()
        compose.onAllNodes(hasText("Cy Wren"))[1].performClick()
        tap(string(R.string.team_open))
        // The service must now hold a thread with three members (Robin, Bea and Cy), and the
        // composer must address Bea, Cy.
        until { stand.team.threads.values.any { it.members?.size == 3 } && shows(string(R.string.team_message_to, "Bea, Cy")) }
    }

    @Test fun aColleaguesAboutSheetComparesOurDaysAndShowsTheWorkBetweenUsAndWhereWeShareIt() {
        // Robin connects Google as the app does, Bea's is connected on the service: she is busy the morning, Robin the afternoon.
        runBlocking { stand.account.client.call(CalendarRoutes.connectAndroid(CalendarAndroidExchangeRequest("4/test/team"))) }
        // Robin's calendar was connected above through the app's own client and route. Here Bea's
        // calendar book is attached on the service side.
        stand.control.addAccount(stand.control.calendar.book(stand.bea), stand.bea.email)
        // Today's window in the device zone. noon is 12 hours after its start.
        val day = PeerDaySchedule.window(LocalDate.now(), ZoneId.systemDefault())
        val noon = day.start + 12 * 3_600_000L
        // Bea is busy for 12 × 60 minutes, from the window's start to noon. Robin is busy from
        // noon to the window's end, so no common free time remains.
        stand.control.calendarSeries(stand.bea, "Workshop", Instant.ofEpochMilli(day.start), 12 * 60, 0, 0)
        stand.control.calendarSeries(stand.robin, "Review", Instant.ofEpochMilli(noon), (day.end - noon) / 60_000, 0, 0)
        // The expected comparison: Bea busy from the formatted start to the formatted noon, then
        // the no-common-free sentence. It is matched as a content description.
        val compared = string(R.string.team_day_busy, "Bea", "${WorkFormat.time(day.start)}–${WorkFormat.time(noon)}") + " " + string(R.string.team_no_common_free)
        // One project with one task assigned to Bea and one to Robin is expected to yield the 1
        // and 1 shown in team_shared_counts.
        stand.control.work.subjects += CrmSubjectWire(id = "p1", kind = CrmSubjectKind.PROJECT, title = "Brochure")
        stand.control.work.tasks["t1"] = CrmTaskWire(id = "t1", title = "Ship the brochure", status = "pending", responsibleParty = "team", assigneeEmail = stand.bea.email, projectId = "p1")
        stand.control.work.tasks["t2"] = CrmTaskWire(id = "t2", title = "Proof it", status = "pending", responsibleParty = "team", assigneeEmail = stand.robin.email, projectId = "p1")
        compose.setContent { stand.Tab() }
        until { shows("Bea Finch") }
        // Long-pressing Bea's first roster entry opens her About sheet.
        compose.onAllNodes(hasText("Bea Finch")).onFirst().performTouchInput { longClick() }
        until { shows(string(R.string.team_between_us)) && shows("Ship the brochure") && shows(string(R.string.team_shared_counts, 1, 1)) }
        until { compose.onAllNodes(hasContentDescription(compared)).fetchSemanticsNodes().isNotEmpty() }
    }
}
