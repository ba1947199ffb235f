/*
 * Checks the pure rules behind Home without Android: how a stored layout is resolved, shown, moved
 * and packed into two columns, what the setup card shows and where each step leads, how Upcoming
 * plans the day, where search rows go, and how meetings, the inbox, calendar conflicts and the
 * work card are worked out. Each test builds plain values through small helpers and compares the
 * rule's answer.
 */
package work.starlings.android.home

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import work.starlings.android.HomeLayout
import work.starlings.android.HomeModuleSetting
import work.starlings.android.SearchDoor
import work.starlings.android.SearchKind
import work.starlings.android.SearchRow
import work.starlings.android.SearchVerb
import work.starlings.android.Upcoming
import work.starlings.android.UpcomingEvent
import work.starlings.android.UpcomingPreferences
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.home.CalendarConflicts
import work.starlings.android.workspace.home.HomeFeed
import work.starlings.android.workspace.home.HomeInbox
import work.starlings.android.workspace.home.HomeMine
import work.starlings.android.workspace.home.SetupChecklist
import work.starlings.android.workspace.home.SetupStep
import work.starlings.android.workspace.search.SearchPalette
import work.starlings.android.workspace.settings.SettingsPages
import work.starlings.contracts.CalendarAttendeeStatus
import work.starlings.contracts.CalendarAttendeeWire
import work.starlings.contracts.CalendarEventWire
import work.starlings.contracts.CalendarMeetingPlatform
import work.starlings.contracts.CalendarSemanticRole
import work.starlings.contracts.CrmMyTaskWire
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.InboxTalkItem
import work.starlings.contracts.PendingCalendarEvent
import work.starlings.contracts.SetupBlocker
import work.starlings.contracts.SetupBlockerBy
import work.starlings.contracts.SetupResponse
import work.starlings.contracts.SetupStepState
import work.starlings.contracts.ThreadAudience
import work.starlings.contracts.ThreadKind
import work.starlings.contracts.ThreadPeer
import work.starlings.contracts.ThreadSummaryWire

/** The rules the Home jobs rest on: the saved layout, its columns, the setup card, the Upcoming plan, search targets. */
class HomeRulesTest {
    /**
     * Builds a layout in the given order with every module enabled.
     */
    private fun on(vararg ids: String) = ids.map { HomeModuleSetting(it, true) }

    @Test fun aStoredLayoutKeepsItsOrderAndGainsWhatItLacks() {
        // The unknown id is dropped, missing modules are added, and room and agenda are stored
        // disabled.
        val layout = HomeLayout.resolve(listOf(HomeModuleSetting("work", true), HomeModuleSetting("starred", false), HomeModuleSetting("room", false), HomeModuleSetting("nope", true), HomeModuleSetting("agenda", false)))
        assertEquals(listOf("messages", "work", "commercial", "notes", "room", "agenda", "events", "recent"), layout.map { it.id })
        // The room can't be hidden; "starred" is read as Quick access and stays as stored.
        assertTrue(layout.single { it.id == "room" }.enabled)
        assertFalse(layout.single { it.id == "recent" }.enabled)
        // Agenda, unlike the room, keeps its stored disabled state.
        assertFalse(layout.single { it.id == "agenda" }.enabled)
        // A repeated "recent" is dropped, but "starred" and "recent" merge, shown winning.
        assertTrue(HomeLayout.resolve(listOf(HomeModuleSetting("starred", false), HomeModuleSetting("recent", true))).single { it.id == "recent" }.enabled)
        // Of two repeated entries the first is kept, so the stored false stands.
        assertFalse(HomeLayout.resolve(listOf(HomeModuleSetting("recent", false), HomeModuleSetting("recent", true))).single { it.id == "recent" }.enabled)
    }

    @Test fun modulesNeedingWorkModulesWaitUntilTheyAreKnownAndMovesSkipThem() {
        val layout = on("messages", "commercial", "events", "notes", "recent")
        // With known false, the commercial and events modules are held back even though events is
        // listed.
        assertEquals(listOf("messages", "notes", "recent"), HomeLayout.visible(layout, listOf("offers", "events"), known = false))
        // With licenses listed, commercial shows but events does not.
        assertEquals(listOf("messages", "commercial", "notes", "recent"), HomeLayout.visible(layout, listOf("licenses")))
        // A null list shows all five modules.
        assertEquals(listOf("messages", "commercial", "events", "notes", "recent"), HomeLayout.visible(layout, null))
        // Without the events module, notes moves up past it to trade places with commercial.
        assertEquals(listOf("messages", "notes", "events", "commercial", "recent"), HomeLayout.move(layout, "notes", up = true, listOf("offers")).map { it.id })
        // Moving notes down past recent, recent up and messages up all give the layout back
        // unchanged.
        assertEquals(layout, HomeLayout.move(layout, "notes", up = false, null))
        assertEquals(layout, HomeLayout.move(layout, "recent", up = true, null))
        assertEquals(layout, HomeLayout.move(layout, "messages", up = true, null))
    }

    @Test fun twoColumnsArePackedTallestFirstAndRepackedWhenLopsided() {
        val modules = listOf("a", "b", "c", "unmeasured")
        // Heights are placed tallest first: b (5) goes to column false, a (3) to column true, then
        // c (2) to the shorter column true; the unmeasured module lands in false.
        val packed = HomeLayout.packColumns(modules, mapOf("a" to 3.0, "b" to 5.0, "c" to 2.0), 1.0)
        assertEquals(mapOf("b" to false, "a" to true, "c" to true, "unmeasured" to false), packed)
        // The packing just made is not lopsided.
        assertFalse(HomeLayout.columnsLopsided(modules, mapOf("a" to 3.0, "b" to 5.0, "c" to 2.0), packed, 1.0))
        // All three modules in one column is lopsided.
        assertTrue(HomeLayout.columnsLopsided(modules, mapOf("a" to 3.0, "b" to 5.0, "c" to 2.0), mapOf("a" to true, "b" to true, "c" to true), 1.0))
        // Heights missing for most modules with no placement is treated as lopsided.
        assertTrue(HomeLayout.columnsLopsided(modules, mapOf("a" to 3.0), emptyMap(), 1.0))
        // Quick access: starred first, then recent ones not already starred.
        assertEquals(listOf("s", "r1", "r2"), HomeLayout.mergeRecent(listOf("r1", "s", "r2"), listOf("s")) { it })
    }

    @Test fun theSetupCardShowsKnownStepsUntilHiddenOffOrDone() {
        val steps = listOf(
            SetupStepState("profile", done = true, required = true),
            SetupStepState("retired", done = false, required = true),
            SetupStepState("invite", done = false, required = false, blocked = SetupBlocker("An admin sets this up", SetupBlockerBy.ADMIN)),
            SetupStepState("calendar", done = false, required = true),
        )
        val open = SetupResponse(steps, next = "calendar", complete = false, on = true, canTurnOff = false)
        // The card is steps here because setup is on, not complete and not hidden.
        val rows = (SetupChecklist.card(open, hidden = false, doneSaid = true) as SetupChecklist.Card.Steps).rows
        // The retired step is not a known step, so it gets no row.
        assertEquals(listOf(SetupStep.PROFILE, SetupStep.INVITE, SetupStep.CALENDAR), rows.map { it.step })
        // Only calendar opens: profile is done and invite is blocked.
        assertEquals(listOf(false, false, true), rows.map { it.opens })
        assertEquals(listOf(false, true, true), rows.map { it.skippable })
        // Only the step named as next is marked next.
        assertEquals(listOf(false, false, true), rows.map { it.isNext })
        assertEquals(SetupChecklist.Card.None, SetupChecklist.card(open, hidden = true, doneSaid = false))
        assertEquals(SetupChecklist.Card.None, SetupChecklist.card(open.copy(on = false), hidden = false, doneSaid = false))
        // A completed setup shows the done card until it has been said once.
        assertEquals(SetupChecklist.Card.Done, SetupChecklist.card(open.copy(complete = true), hidden = false, doneSaid = false))
        assertEquals(SetupChecklist.Card.None, SetupChecklist.card(open.copy(complete = true), hidden = false, doneSaid = true))
        // With only an unknown step left there is nothing to show.
        assertEquals(SetupChecklist.Card.None, SetupChecklist.card(open.copy(steps = steps.subList(1, 2)), hidden = false, doneSaid = false))
    }

    @Test fun eachSetupStepOpensItsPlace() {
        assertEquals(SetupChecklist.Destination.Settings(SettingsPages.Page.CALENDAR), SetupChecklist.destination(SetupStep.CALENDAR, "https://w.example"))
        assertEquals(SetupChecklist.Destination.Work, SetupChecklist.destination(SetupStep.PROJECT, "https://w.example"))
        assertEquals(SetupChecklist.Destination.Room, SetupChecklist.destination(SetupStep.CALL, "https://w.example"))
        // The origin's trailing slash is not doubled when the admin path is joined to it.
        assertEquals(SetupChecklist.Destination.Web("https://w.example/admin/invitations"), SetupChecklist.destination(SetupStep.INVITE, "https://w.example/"))
        // The apps step goes to its own route unchanged.
        assertEquals(SetupChecklist.Destination.Web(SetupStep.APPS.route), SetupChecklist.destination(SetupStep.APPS, "https://w.example"))
    }

    @Test fun upcomingFocusesTheNextMeetingOfTodayAndFollowsWithTheRest() {
        val now = Instant.parse("2026-03-02T09:00:00Z").toEpochMilli()
        // The id doubles as the title, and the end is the start plus minutes.
        fun event(id: String, start: String, minutes: Long = 30, demoted: Boolean = false, allDay: Boolean = false) =
            UpcomingEvent(id, id, start, Instant.parse(start).plusSeconds(minutes * 60).toString(), allDay, demoted)
        val events = listOf(
            event("standup", "2026-03-02T09:30:00Z", demoted = true),
            event("review", "2026-03-02T11:00:00Z"),
            event("lunch", "2026-03-02T12:00:00Z"),
            event("retro", "2026-03-02T15:00:00Z"),
            event("tomorrow", "2026-03-03T10:00:00Z"),
            event("past", "2026-03-02T07:00:00Z"),
        )
        // At 09:00 the past meeting drops out; following rows are normalized to 1.
        val plan = Upcoming.classify(events, now, ZoneOffset.UTC, UpcomingPreferences.normalize(1))
        // A meeting hidden from "next" leaves the plan; the one after it is in focus.
        assertEquals(listOf("review", "lunch", "retro", "tomorrow"), plan.agenda.map { it.id })
        assertEquals("review", plan.focus?.id)
        // With one following row, just the meeting after the focus fills Home's rows.
        assertEquals(listOf("lunch"), plan.homeRows.map { it.id })
        // Today's rest after those rows is kept apart from them.
        assertEquals(listOf("retro"), plan.remainingToday.map { it.id })
        // With nothing left today, tomorrow's meetings follow and nothing is in focus.
        val evening = Upcoming.classify(events, Instant.parse("2026-03-02T20:00:00Z").toEpochMilli(), ZoneOffset.UTC)
        assertNull(evening.focus)
        assertEquals(listOf("tomorrow"), evening.homeRows.map { it.id })
        // A meeting starting 5 minutes from now can be joined; one starting 11 minutes from now
        // cannot yet.
        assertTrue(Upcoming.canJoin(event("review", "2026-03-02T09:05:00Z"), now))
        assertFalse(Upcoming.canJoin(event("later", "2026-03-02T09:11:00Z"), now))
    }

    @Test fun searchRowsLeadToTheirTabs() {
        fun row(door: SearchDoor) = SearchRow(SearchKind.DOCUMENT, "x", "Roadmap", "", door)
        // The document id's space is percent-encoded in the path.
        assertEquals(SearchPalette.Target.Path(MemberSurface.DOCS, "/docs/document/doc%201"), SearchPalette.target(row(SearchDoor.Thing(SearchKind.DOCUMENT, "doc 1")), null))
        // The issue reference is split into owner, repository and number path segments.
        assertEquals(SearchPalette.Target.Path(MemberSurface.WORK, "/work/issue/acme/app/27"), SearchPalette.target(row(SearchDoor.Thing(SearchKind.ISSUE, "acme/app#27")), null))
        // The email is lowercased and cut at the @ to form the person path.
        assertEquals(SearchPalette.Target.Path(MemberSurface.TEAM, "/team/person/ada"), SearchPalette.target(row(SearchDoor.Thing(SearchKind.PERSON, "Ada@Example.org")), null))
        // Starting a room with the member's slug given leads to StartRoom.
        assertEquals(SearchPalette.Target.StartRoom, SearchPalette.target(row(SearchDoor.Verb(SearchVerb.START_ROOM)), null, "robin"))
        // The new-task verb has no target here, so the answer is null.
        assertNull(SearchPalette.target(row(SearchDoor.Verb(SearchVerb.NEW_TASK)), null))
    }

    /**
     * Each meeting has one attendee, the member themselves, accepted unless declined is set.
     */
    private fun meeting(id: String, start: String, end: String, platform: CalendarMeetingPlatform = CalendarMeetingPlatform.NONE, url: String = "", demoted: Boolean = false, declined: Boolean = false) = CalendarEventWire(
        id = id, calendarId = "primary", calendarSummary = "", htmlLink = "", title = id, start = start, end = end, joinUrl = url, roomSlug = "",
        isMeetEvent = false, attendees = listOf(CalendarAttendeeWire("Robin", "robin@x", status = if (declined) CalendarAttendeeStatus.DECLINED else CalendarAttendeeStatus.ACCEPTED, optional = false, isSelf = true)),
        organizerSelf = false, platform = platform, conferenceUrl = "", allDay = false, recurringEventId = "", recurring = false,
        description = "", location = "", demoted = demoted, calendarRole = CalendarSemanticRole.ORDINARY,
    )

    @Test fun aMeetingJoinsItsRoomOrOpensItsLinkAndOnlyVideoMeetingsWarn() {
        val room = meeting("sync", "2026-03-02T10:00:00Z", "2026-03-02T11:00:00Z", CalendarMeetingPlatform.STARLINGS, "https://w.example/room/ada")
        // A room meeting whose URL ends in another member's slug joins that room.
        assertEquals(HomeFeed.JoinTarget.Room("https://w.example/room/ada"), HomeFeed.joinTarget(room, "robin"))
        // When the URL's slug is the member's own, their own room opens instead.
        assertEquals(HomeFeed.JoinTarget.OwnRoom, HomeFeed.joinTarget(room, "ada"))
        assertEquals(HomeFeed.JoinTarget.External("https://zoom.example/j/1"), HomeFeed.joinTarget(room.copy(platform = CalendarMeetingPlatform.ZOOM, joinUrl = "https://zoom.example/j/1"), null))
        // With no join URL there is nothing to join.
        assertNull(HomeFeed.joinTarget(room.copy(joinUrl = ""), null))
        val plain = meeting("lunch", "2026-03-02T12:00:00Z", "2026-03-02T13:00:00Z")
        val hidden = room.copy(id = "hidden", demoted = true)
        val raw = listOf(room, plain, hidden)
        val plan = Upcoming.classify(raw.map(HomeFeed::upcoming), Instant.parse("2026-03-02T09:00:00Z").toEpochMilli(), ZoneOffset.UTC)
        // Of the three, only the room meeting warns: the plain lunch has no video platform and the
        // demoted one is left out of the plan.
        assertEquals(listOf("sync"), HomeFeed.alertable(plan, raw).map { it.id })
    }

    @Test fun invitationsAndDecisionsLeadTheInboxAndConflictsAreNamed() {
        val invitation = InboxInvitationItem("invitation:a", 10, event = meeting("a", "2026-03-05T10:00:00Z", "2026-03-05T11:00:00Z"))
        val forwarded = InboxForwardedItem("forwarded:b", 30, event = PendingCalendarEvent("b", "Dentist", "2026-03-06T10:00:00Z", "2026-03-06T11:00:00Z", false, attendees = emptyList(), confidence = 0.9, createdAt = 30, expiresAt = 99))
        fun talk(id: String, at: Long) = InboxTalkItem("talk:$id", at, thread = ThreadSummaryWire(
            id = id, kind = ThreadKind.DM, audience = ThreadAudience.MEMBERS, peerEmail = "ada@x", peers = listOf(ThreadPeer("ada@x")),
            lastMessageAt = at, lastMessagePreview = "hi", unread = true, lastReadAt = 0, hasMention = false, mutedUntil = null,
        ))
        // Forwarded mail is filed on the Work tab, not answered from Home; invitations lead, then the latest talk.
        assertEquals(listOf("invitation:a", "thread:t2", "thread:t1"), HomeInbox.rows(listOf(talk("t1", 20), forwarded, invitation, talk("t2", 50))).map { it.key })
        // The invitation's own event is the candidate, and it also appears among the events it is
        // checked against.
        val candidate = CalendarConflicts.Event.of(invitation.event)
        val among = listOf(
            meeting("overlap", "2026-03-05T10:30:00Z", "2026-03-05T11:30:00Z"),
            meeting("after", "2026-03-05T11:00:00Z", "2026-03-05T12:00:00Z"),
            meeting("declined", "2026-03-05T10:00:00Z", "2026-03-05T10:30:00Z", declined = true),
            invitation.event,
        ).map(CalendarConflicts.Event::of)
        // Only the overlap counts: a meeting starting exactly at the candidate's end does not, a
        // declined one does not, and the candidate does not conflict with itself.
        assertEquals(listOf("overlap"), CalendarConflicts.conflicts(candidate, among).map { it.id })
    }

    @Test fun theWorkCardCountsLateAndTodayAndOpensEachTask() {
        val now = Instant.parse("2026-03-02T09:00:00Z").toEpochMilli()
        fun task(id: String, due: String?) = CrmMyTaskWire(id, id, status = "open", responsibleParty = "me", dueDate = due, subjectTitle = "Printer")
        // At 09:00 UTC, one task is due before today, one today, one later and one has no date.
        val mine = HomeMine.plan(listOf(task("later", "2026-03-09"), task("late", "2026-02-27"), task("today", "2026-03-02"), task("someday", null)), emptyList(), now, ZoneOffset.UTC)
        // Only the earlier due date counts as late; the later and undated tasks are in neither
        // count.
        assertEquals(1, mine.lateCount)
        assertEquals(1, mine.todayCount)
        val late = mine.rows.single { HomeMine.title(it) == "late" }
        assertTrue(mine.isLate(late))
        // The link is the task path built from its id, and the detail is its subject's title.
        assertEquals("/work/task/late", HomeMine.link(late))
        assertEquals("Printer", HomeMine.detail(late))
    }
}
