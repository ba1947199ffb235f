/*
 * Drives MainActivity under Robolectric with a Compose rule while guests and second devices join
 * as separate CallSessions, checking hosting from the app's screens. The compose clock never
 * advances on its own, so every wait goes through settle, which moves it 100 ms per poll before
 * testing a condition. tap waits for a node, then clicks it. Outcomes are checked both on screen
 * and in signedIn.control's records of seats, knocks and hosting. Sessions made here are collected
 * and left in stop before the app's call, the scope and the sign-in close.
 */
package work.starlings.android.host

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import work.starlings.android.CallSession
import work.starlings.android.CallState
import work.starlings.android.LobbyApi
import work.starlings.android.MainActivity
import work.starlings.android.R
import work.starlings.android.RoomLink
import work.starlings.android.StarlingsWorkspace
import work.starlings.android.api.StarlingsClient
import work.starlings.android.call.until
import work.starlings.android.testing.SignedInApp
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.HostDevice
import work.starlings.contracts.LobbyStatusValue
import work.starlings.contracts.MeetingCategoryResponse
import work.starlings.contracts.MeetingKind
import work.starlings.contracts.TranscriptLanguage
import work.starlings.contracts.TranscriptSegment
import work.starlings.stubs.control.calls
import work.starlings.stubs.control.hosting

/** Hosting from the app's own screens in MainActivity: start, waiting room, host menu, exit, filing, the offer prompt. */
@RunWith(RobolectricTestRunner::class)
class HostScreenTest {
    /**
     * Built as the test instance is constructed, before the compose rule launches MainActivity.
     */
    private val signedIn = SignedInApp()
    private val app = signedIn.app
    private val origin = signedIn.origin
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Main.immediate runs the extra hosts on the main looper, the same thread the screens use.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Every session made through session is kept here so stop can leave it.
     */
    private val sessions = mutableListOf<CallSession>()

    @Before fun still() {
        // Home's clock and the hosting dots never rest: the test clock moves only in settle.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Microphone and notification permissions are granted up front, so hosting with audio and
        // posting knocks meet no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // With autoAdvance off, recomposition and animation move only when settle advances the
        // clock.
        compose.mainClock.autoAdvance = false
    }

    @After fun stop() {
        // Extra sessions leave first, then the app's own call. The scope running other hosts is
        // cancelled next, and the sign-in closes last.
        sessions.forEach { it.leave() }
        app.call.leave()
        scope.cancel()
        signedIn.close()
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * fetchSemanticsNodes gives an empty list rather than failing when nothing matches, so found
     * can be polled.
     */
    private fun found(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll advances the clock by 100 ms before testing done, so delayed UI gets frames
     * between checks. until does the repeating.
     */
    private fun settle(done: () -> Boolean) = until { compose.mainClock.advanceTimeBy(100); done() }
    /**
     * Several nodes can share a text, such as a menu item and a dialog button, so tap waits for
     * any match and clicks the first.
     */
    private fun tap(matcher: SemanticsMatcher) {
        settle { found(matcher) }
        compose.onAllNodes(matcher).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun tapText(id: Int, vararg args: Any) = tap(hasText(text(id, *args)))
    private fun tapLabel(id: Int, vararg args: Any) = tap(hasContentDescription(text(id, *args)))

    /**
     * Throws if nothing is hosting, so it is read only after hosting starts.
     */
    private val host get() = app.host.value!!
    /**
     * Ready means the app's host holds the seat and the call screen shows the More button, so
     * later taps can reach the host menu.
     */
    private fun hosting() = settle { app.host.value?.state?.value?.holdsHost == true && found(hasContentDescription(text(R.string.more))) }

    /** A call session as StarlingsApp makes one, on this workspace. */
    private fun session() = CallSession(app, LobbyApi(origin)).also {
        it.retarget(StarlingsWorkspace(origin, origin, "Acme"))
        sessions += it
    }

    /** A guest knocking at the app's hosted room. */
    private fun knock(name: String) = session().also {
        // Joins through the room's public link with mic and camera off, then waits until the
        // host's lobby lists that name.
        it.join(RoomLink.parse("$origin/room/${host.state.value.room}")!!, name, "${name.lowercase()}@example.org", mic = false, camera = false)
        until { host.lobby.state.value.waiting.any { w -> w.name == name } }
    }

    /** A guest the host let in. */
    private fun guest(name: String) = knock(name).also { guest ->
        host.admit(host.lobby.state.value.waiting.first { it.name == name }.id)
        settle { guest.state.value == CallState.InCall }
    }

    /** A host on another device [client] of the member, as StarlingsApp.startHosting makes one. */
    private fun otherHost(client: StarlingsClient, room: String? = null) = session().let { media ->
        RoomHost(ClientHostApi(client), media, scope, HostDevice.ANDROID, room, false, null, null, { _, _ -> }, { System.currentTimeMillis() })
            .also { other -> media.onHostMessage = { other.receive(it) } }
            .also { it.start(); until { it.state.value.phase == HostPhase.HOSTING } }
    }

    private fun notification(title: String): Notification {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        var posted: Notification? = null
        // posted is set inside the predicate, so it holds the matching notification once until
        // returns.
        until { manager.allNotifications.firstOrNull { shadowOf(it).contentTitle == title }?.also { posted = it } != null }
        return posted!!
    }

    /** The tap on [notification]: its intent handed to the running MainActivity. */
    private fun open(notification: Notification) = compose.runOnUiThread {
        // Hands the notification's saved content intent to the running activity, as a tap does
        // when MainActivity is already on top.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, shadowOf(notification.contentIntent).savedIntent)
    }

    @Test fun hostsFromHomeTurnsAKnockAwayLetsOneInEndsForEveryoneAndFilesTheMeeting() {
        tapText(R.string.host_start_room)
        hosting()
        // Kept for after the end, to look up the meeting's seat on the service.
        val meetingId = host.state.value.meetingId!!
        val cy = knock("Cy")
        // The waiting room opens from the count badge, whose label carries the number of knocks,
        // here 1.
        tapLabel(R.string.host_waiting_room_count, 1)
        tapText(R.string.host_decline)
        settle { cy.state.value is CallState.Ended && !found(hasText("Cy")) }
        // The decline is checked on the service too: the room's only knock is REJECTED.
        assertEquals(LobbyStatusValue.REJECTED, signedIn.control.calls.room(host.state.value.room!!)!!.knocks.values.single().status)
        val bea = knock("Bea")
        tapText(R.string.host_admit)
        settle { bea.state.value == CallState.InCall }
        tapText(R.string.host_done)
        tapLabel(R.string.host_end)
        // Ending asks for confirmation. end_for_everyone then ends the guest's call and opens the
        // filing sheet.
        settle { found(hasText(text(R.string.end_confirm_title))) }
        tapText(R.string.end_for_everyone)
        settle { bea.state.value is CallState.Ended && found(hasText(text(R.string.filing_title))) }
        // Closed for now, the filing comes back from the nudge.
        tapLabel(R.string.filing_close)
        settle { app.filing.value == null }
        val seat = signedIn.control.hosting.seats.getValue(meetingId)
        // Filed as a status meeting meanwhile, elsewhere: the nudge's filing shows that once it has loaded.
        seat.category = MeetingCategoryResponse(MeetingKind.STATUS)
        // The unfiled notification reopens filing. Its kind picker is matched by a label joining
        // the field name and the current kind, so the match requires the STATUS set on the seat to
        // have loaded.
        open(notification(text(R.string.unfiled_title)))
        tap(hasContentDescription("${text(R.string.filing_kind)}, ${text(R.string.meeting_kind_status)}"))
        tapText(R.string.meeting_kind_internal)
        tapText(R.string.filing_save)
        // The save shows on the seat as INTERNAL replacing STATUS.
        settle { seat.category.meetingKind == MeetingKind.INTERNAL }
    }

    @Test fun hostsTheTeamRoomFromTheTeamTabAndEndsItForEveryoneFromTheMenu() {
        tapText(R.string.tab_team)
        tapText(R.string.team_room)
        hosting()
        // The team tab hosts the fixed room named team.
        assertEquals("team", host.state.value.room)
        val seat = signedIn.control.hosting.seats.getValue(host.state.value.meetingId!!)
        val bea = guest("Bea")
        tapLabel(R.string.more)
        tapText(R.string.end_for_everyone)
        // Waits until the dialog is up and only one end_for_everyone remains, so the next tap hits
        // the dialog's button and not the closing menu's.
        settle { found(hasText(text(R.string.end_confirm_title))) && compose.onAllNodes(hasText(text(R.string.end_for_everyone))).fetchSemanticsNodes().size == 1 }
        tapText(R.string.end_for_everyone)
        // Ending for everyone marks the seat ended and ends the guest's call.
        settle { seat.ended && bea.state.value is CallState.Ended }
    }

    @Test fun leavingTheTeamRoomKeepsItsMeetingForTheOthers() {
        app.startHosting("team")
        hosting()
        val hosted = host
        val seat = signedIn.control.hosting.seats.getValue(hosted.state.value.meetingId!!)
        val bea = guest("Bea")
        // Leaving ends only this host and frees the seat: the meeting stays open and the guest
        // stays in the call.
        tapLabel(R.string.host_leave)
        settle { hosted.state.value.phase == HostPhase.ENDED && seat.host == null }
        assertFalse(seat.ended)
        assertEquals(CallState.InCall, bea.state.value)
    }

    @Test fun aRoomAboutASubjectFoundBySearchIsFiledUnderItAsItStarts() {
        // One open project matches "roof". Its row's verbs offer meet about, which starts hosting
        // already filed under it.
        signedIn.control.work.subjects += CrmSubjectWire(id = "p-7", kind = CrmSubjectKind.PROJECT, title = "Roof repair", status = "open")
        tapLabel(R.string.search_title)
        val field = hasSetTextAction() and hasContentDescription(text(R.string.search_title))
        settle { found(field) }
        compose.onNode(field).performTextInput("roof")
        tapLabel(R.string.search_row_verbs)
        tapText(R.string.search_verb_meet_about)
        hosting()
        // The category is read from the seat straight after hosting starts, with no filing step in
        // between.
        val category = signedIn.control.hosting.seats.getValue(host.state.value.meetingId!!).category
        assertEquals(MeetingKind.PROJECT, category.meetingKind)
        assertEquals("p-7" to "Roof repair", category.projectId to category.subjectTitle)
    }

    @Test fun aRoomAboutAProjectStartsFromItsMenuInWorkBrowse() {
        signedIn.control.work.subjects += CrmSubjectWire(id = "p-7", kind = CrmSubjectKind.PROJECT, title = "Roof repair", status = "open")
        tapText(R.string.tab_work)
        tapText(R.string.work_browse_subjects)
        // Every row has a More button, so hasAnyAncestor picks the one inside the project's row.
        tap(hasContentDescription(text(R.string.more)) and hasAnyAncestor(hasText("Roof repair")))
        tapText(R.string.work_meet_about_this)
        hosting()
        val category = signedIn.control.hosting.seats.getValue(host.state.value.meetingId!!).category
        assertEquals(Triple(MeetingKind.PROJECT, "p-7", "Roof repair"), Triple(category.meetingKind, category.projectId, category.subjectTitle))
    }

    @Test fun theWaitingRoomLetsARecordingInForAChosenSenderAndClosesTheSessionDoor() {
        app.startHosting()
        hosting()
        val seat = signedIn.control.hosting.seats.getValue(host.state.value.meetingId!!)
        val knock = """{"name":"Notes bot","recording":true}""".toRequestBody("application/json".toMediaType())
        // A recording knocks by posting straight to the room's join-requests endpoint, outside any
        // session, and the response is closed at once.
        OkHttpClient().newCall(Request.Builder().url("$origin/api/rooms/${host.state.value.room}/join-requests").post(knock).build()).execute().close()
        tapLabel(R.string.host_waiting_room_count, 1)
        // A recording is admitted for a chosen sender, and the choice shows as host_for with that
        // member before admitting.
        tapLabel(R.string.host_choose_sender)
        tap(hasText("Robin Starling"))
        settle { found(hasText(text(R.string.host_for, "Robin Starling"))) }
        tapText(R.string.host_admit)
        // The service records the admit on behalf of the chosen member's email.
        settle { signedIn.control.hosting.onBehalfOf.values.singleOrNull() == "robin@org.example" }
        tapText(R.string.host_session_door)
        // The closed door is checked both in the lobby state and on the seat.
        settle { !host.lobby.state.value.sessionDoorOpen && !seat.doorOpen }
    }

    @Test fun aLeaseThatRunsOutUnrenewedShowsOnTheCallScreen() {
        app.startHosting()
        hosting()
        // The service's clock falls an hour behind: the next beat's lease has already run out.
        signedIn.control.offsetSeconds = -3600
        // With the service's clock behind, each renewed lease is already past now. Yet no warning
        // shows while beats still arrive.
        settle { host.state.value.leaseExpiresAtMs!! < System.currentTimeMillis() }
        assertFalse(found(hasContentDescription(text(R.string.host_stopped_admitting))))
        // Then the beats stop reaching it.
        signedIn.control.dropNext = Int.MAX_VALUE
        // Only once renewals stop arriving does the call screen show that admitting stopped.
        settle { found(hasContentDescription(text(R.string.host_stopped_admitting))) }
    }

    @Test fun aKnockInTheBackgroundIsNotifiedAndItsTapOpensTheWaitingRoom() {
        app.startHosting()
        hosting()
        // The app goes to the background. (The process lifecycle is shared by the tests in one JVM, so it is moved here.)
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        knock("Bea")
        // The knock notification's title names the guest. Opening it shows the waiting room with
        // that knock.
        open(notification(text(R.string.host_knock_title, "Bea")))
        settle { found(hasText(text(R.string.host_waiting_to_join))) && found(hasText("Bea")) }
    }

    @Test fun theAppsHostIsTranscribedByTheDevicesRecognizerUntilTheEnd() {
        val recognizer = ComponentName("org.example.speech", "org.example.speech.Recognizer")
        // Registers a service answering the recognition interface, so the device has a speech
        // recognizer to bind.
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        app.startHosting()
        hosting()
        // Transcription starts on its own once hosting is up.
        settle { host.state.value.transcribing }
        val seat = signedIn.control.hosting.seats.getValue(host.state.value.meetingId!!)
        // The latest recognizer is the host's. A single recognized phrase is fed to it as its
        // results.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Welcome everyone")) })
        tapLabel(R.string.host_end)
        // Ending must leave exactly that one segment on the seat and mark the meeting ended.
        settle { seat.transcript.values.map { it.text } == listOf("Welcome everyone") && seat.ended }
    }

    @Test fun theTranscriptIsCopiedFromTheCallScreensShareMenu() {
        app.startHosting()
        hosting()
        val meetingId = host.state.value.meetingId!!
        // A final segment is put straight on the seat. The copy writes speaker name, colon and
        // text, which the clipboard check looks for.
        signedIn.control.hosting.seats.getValue(meetingId).transcript["s1"] =
            TranscriptSegment("s1", meetingId, "robin", "Robin Starling", TranscriptLanguage.EN, 65_000, 67_000, "Welcome everyone", true)
        tapLabel(R.string.transcript_share)
        tapText(R.string.transcript_copy)
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        settle { clipboard.primaryClip?.getItemAt(0)?.text?.contains("Robin Starling: Welcome everyone") == true }
    }

    @Test fun aRefusedStartShowsTheFailureAndCloses() {
        // The service refuses this room, so start fails. Closing the failure clears app.host and
        // returns to Home's start button.
        app.startHosting("nobody-here")
        settle { found(hasText(text(R.string.host_failed))) }
        tapText(R.string.host_close)
        settle { app.host.value == null && found(hasText(text(R.string.host_start_room))) }
    }

    @Test fun theHostMenuMutesLowersHandsAndRemovesAGuest() {
        app.startHosting()
        hosting()
        val bea = guest("Bea")
        // The notices the guest gets name the member who acted.
        val by = signedIn.control.members.first().name
        bea.setMic(true)
        // Waits until the guest's mic is really on, so the mute has something to turn off.
        until { bea.activeRoom!!.localParticipant.isMicrophoneEnabled() }
        tapLabel(R.string.more)
        tapText(R.string.host_mute_named, "Bea")
        settle { bea.meeting.value?.notice?.value == text(R.string.notice_muted, by) }
        bea.meeting.value!!.setHand(true)
        tapLabel(R.string.more)
        // The lower-all item is a plural string, here for one raised hand.
        tap(hasText(app.resources.getQuantityString(R.plurals.hands_lower_all, 1, 1)))
        settle { !bea.ui.value.handRaised }
        tapLabel(R.string.more)
        tapText(R.string.host_remove_named, "Bea")
        settle { bea.state.value is CallState.Ended }
        // Removal ends the guest's call with the removed reason.
        assertEquals(text(R.string.ended_removed), (bea.state.value as CallState.Ended).reason)
    }

    @Test fun theHostMenuStopsAGuestsScreenShare() {
        app.startHosting()
        hosting()
        val bea = guest("Bea")
        val livekitRoom = signedIn.control.hosting.seats.getValue(host.state.value.meetingId!!).meeting.livekitRoom
        // Bea shares her screen from a client elsewhere.
        signedIn.control.calls.relay.publishTrack(livekitRoom, bea.activeRoom!!.localParticipant.identity!!.value, "SCREEN_SHARE")
        settle { found(hasText(text(R.string.screen_of, "Bea"))) }
        tapLabel(R.string.more)
        tapText(R.string.host_stop_share_named, "Bea")
        // Stopping the share tells the guest who stopped it and removes the screen tile.
        settle { bea.meeting.value?.notice?.value == text(R.string.notice_screen_stopped, signedIn.control.members.first().name) && !found(hasText(text(R.string.screen_of, "Bea"))) }
    }

    @Test fun theSeatIsOfferedToTheMembersOtherDeviceFromTheMenuAndTakenBack() {
        app.startHosting()
        hosting()
        // A second host of the same member on another device joins as companion. first is that
        // device's client.
        val tablet = otherHost(memberDevice(app, origin, "tablet").first)
        tapLabel(R.string.more)
        tapText(R.string.offer_host)
        tap(hasText("Robin Starling · Android"))
        // The offer moves the seat: the tablet holds it and the app's host turns companion.
        // take_host later swaps them back.
        settle { tablet.state.value.holdsHost && host.state.value.isCompanion }
        settle { found(hasText("Asked Robin Starling to take over hosting.")) }
        tapLabel(R.string.more)
        tapText(R.string.take_host)
        settle { host.state.value.holdsHost && tablet.state.value.isCompanion }
    }

    @Test fun theAppsCompanionClaimsTheTeamRoomSeatTheOtherDeviceLeaves() {
        // The other device hosts team first, so the app's host starts as companion. When that host
        // ends, the companion claims the vacant seat and hosting() succeeds.
        val tablet = otherHost(memberDevice(app, origin, "tablet").first, "team")
        app.startHosting("team")
        settle { app.host.value?.state?.value?.isCompanion == true }
        tablet.end()
        hosting()
    }

    @Test fun anOfferToTheMembersGuestCallIsTakenFromThePrompt() {
        val phone = otherHost(memberDevice(app, origin, "phone").first)
        val me = app.account.session.credentials()!!
        // The app joins the phone's room as a guest signed in as the same member. It is admitted
        // before the phone offers it the seat.
        app.call.join(RoomLink.parse("$origin/room/${phone.state.value.room}")!!, me.name, me.email, mic = false, camera = false, member = me.accessToken)
        until { phone.lobby.state.value.waiting.isNotEmpty() }
        phone.admit(phone.lobby.state.value.waiting.first().id)
        settle { app.call.state.value == CallState.InCall }
        phone.offerHost(me.email, me.name)
        // The prompt's take button starts hosting in the app and turns the phone into a companion.
        tapText(R.string.host_take)
        settle { app.host.value?.state?.value?.holdsHost == true && phone.state.value.isCompanion }
    }
}
