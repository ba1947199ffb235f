/*
 * Unit-checks the rules behind the Team tab using hand-built wire values, with no service and no
 * UI. It covers which threads in a fetched frame produce message notices given what was last seen,
 * and how threads are filed and routes resolved. It also covers what calling a peer does, when a
 * ring is announced, how italic toggles over bold, and how messages become transcript rows. The
 * three builders fill every other wire field with fixed defaults, so each test varies only the
 * fields it checks.
 */
package work.starlings.android.team

import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import work.starlings.android.workspace.team.CallPlan
import work.starlings.android.workspace.team.CallRefusal
import work.starlings.android.workspace.team.FormatAction
import work.starlings.android.workspace.team.MessageNotices
import work.starlings.android.workspace.team.RingNotices
import work.starlings.android.workspace.team.TeamRoute
import work.starlings.android.workspace.team.TeamThreads
import work.starlings.android.workspace.team.ThreadAddress
import work.starlings.android.workspace.team.ThreadMarkdownEditing
import work.starlings.android.workspace.team.ThreadTranscript
import work.starlings.android.workspace.team.TranscriptRow
import work.starlings.android.workspace.team.callPlan
import work.starlings.contracts.IncomingRing
import work.starlings.contracts.PeerKindValue
import work.starlings.contracts.PeerStatusValue
import work.starlings.contracts.PeerWire
import work.starlings.contracts.RingKind
import work.starlings.contracts.ThreadAudience
import work.starlings.contracts.ThreadKind
import work.starlings.contracts.ThreadMessageType
import work.starlings.contracts.ThreadMessageWire
import work.starlings.contracts.ThreadPeer
import work.starlings.contracts.ThreadSummaryWire

/** The rules the Team jobs rest on: which messages notify, how threads are filed, routes, calls, rings, transcript rows. */
class TeamRulesTest {
    /**
     * Builds a thread summary. peerEmail is set only when there is exactly one peer, and the
     * preview embeds the id.
     */
    private fun thread(id: String, last: Long?, unread: Boolean = true, kind: ThreadKind = ThreadKind.DM, peers: List<String> = listOf("ada@x"), muted: Long? = null, mention: Boolean = false) =
        ThreadSummaryWire(
            id = id, kind = kind, audience = ThreadAudience.MEMBERS, peerEmail = peers.singleOrNull(),
            peers = peers.map { ThreadPeer(it) }, lastMessageAt = last, lastMessagePreview = "hi $id",
            unread = unread, lastReadAt = 0, hasMention = mention, mutedUntil = muted,
        )

    /**
     * Builds a peer. The defaults give an available human whose own room slug is ada, who is in no
     * room and is not the self.
     */
    private fun peer(email: String, status: PeerStatusValue = PeerStatusValue.AVAILABLE, room: String? = "ada", inRoom: String? = null, self: Boolean = false, agent: Boolean = false) =
        PeerWire(
            email = email, kind = if (agent) PeerKindValue.AGENT else PeerKindValue.HUMAN, roomSlug = room, inRoomSlug = inRoom,
            status = status, lastSeenAt = 0, clients = emptyList(), invisible = false, participants = 0, isSelf = self,
        )

    /**
     * Builds a message whose text is its id. A deleted message's deletedAt equals its send time.
     */
    private fun message(id: String, at: Long, from: String = "ada@x", mine: Boolean = false, event: Boolean = false, deleted: Boolean = false) =
        ThreadMessageWire(
            id = id, threadId = "t", sentAt = at, senderEmail = from, text = id, isMine = mine,
            type = if (event) ThreadMessageType.EVENT else ThreadMessageType.TEXT, deletedAt = if (deleted) at else null,
        )

    @Test fun theFirstFrameOnlyRecordsWhatIsThere() {
        // With no last-seen map, the first frame only records each thread's last message time (a
        // at 100) and announces nothing.
        val plan = MessageNotices.plan(listOf(thread("a", 100)), emptyMap(), null, null, false)
        assertTrue(plan.notices.isEmpty())
        assertEquals(mapOf("a" to 100L), plan.seen)
    }

    @Test fun aFreshInboundMessageNotifiesUnlessItsThreadIsOpenMutedOrRead() {
        // Every thread was last seen at 100 except old, which was seen at 200 and so has nothing
        // new at 200.
        val seen = mapOf("a" to 100L, "open" to 100L, "muted" to 100L, "read" to 100L, "old" to 200L)
        // Only a may notify: open is the open thread, muted is muted until Long.MAX_VALUE, read
        // has unread false, and old did not change.
        val plan = MessageNotices.plan(
            listOf(thread("a", 200), thread("open", 200), thread("muted", 200, muted = Long.MAX_VALUE), thread("read", 200, unread = false), thread("old", 200)),
            seen, "open", 150, false,
        )
        // The notice carries the thread's path, and its lastMessageAt as sentAtMs.
        assertEquals(listOf("/team/thread/a"), plan.notices.map { it.path })
        assertEquals(200L, plan.notices.single().sentAtMs)
    }

    @Test fun channelsNotifyOnAMentionOrWhenEveryChannelMessageIs() {
        // Neither channel has peers. Only lead carries a mention.
        val frame = listOf(thread("team", 200, kind = ThreadKind.TEAM, peers = emptyList()), thread("lead", 200, kind = ThreadKind.LEAD, peers = emptyList(), mention = true))
        val seen = mapOf("team" to 100L, "lead" to 100L)
        // With the last flag false, only the mentioned LEAD channel notifies. With it true, the
        // TEAM channel notifies too, in frame order.
        assertEquals(listOf("lead"), MessageNotices.plan(frame, seen, null, 150, false).notices.map { it.threadId })
        assertEquals(listOf("team", "lead"), MessageNotices.plan(frame, seen, null, 150, true).notices.map { it.threadId })
    }

    @Test fun threadsAreFiledWithTheOpenThreadRead() {
        // b is the open thread, so it is filed among directs but not counted as unread. The
        // PROJECT thread c joins neither list but is counted as unread.
        val threads = TeamThreads.of(listOf(thread("a", 1), thread("b", 1, peers = listOf("bo@x")), thread("g", 1, peers = listOf("ada@x", "bo@x")), thread("c", 1, kind = ThreadKind.PROJECT, peers = emptyList())), "b")
        assertEquals(listOf("a", "b"), threads.directs.map { it.id })
        assertEquals(listOf("g"), threads.groups.map { it.id })
        assertEquals(listOf("a", "g", "c"), threads.unread.map { it.id })
        // bo@x is absent even though group g is unread and includes bo@x, and b is open.
        assertEquals(setOf("ada@x"), threads.unreadPeerEmails)
    }

    @Test fun routesNamePeopleAgentsThreadsAndTheirVerbs() {
        // /team is the roster, and paths outside /team parse to null.
        assertEquals(TeamRoute.Roster, TeamRoute.parse("/team"))
        assertNull(TeamRoute.parse("/work/task/1"))
        // The do query becomes the verb, and the fragment is ignored.
        val wave = TeamRoute.parse("/team/person/ada?do=wave#x") as TeamRoute.Peer
        assertEquals("wave", wave.verb)
        val people = listOf(peer("ada@x", room = "ada"), peer("ada@y", agent = true))
        // A person route with slug ada resolves to the human ada@x. An agent route with the same
        // slug resolves to the agent ada@y.
        assertEquals("ada@x", TeamRoute.peer(wave, people)?.email)
        assertEquals("ada@y", TeamRoute.peer(TeamRoute.parse("/team/agent/ada") as TeamRoute.Peer, people)?.email)
        val threads = TeamThreads.of(listOf(thread("g", 1, peers = listOf("bo@x", "ada@x"))), null)
        // The thread id team maps to the fixed team address. A group's address id is group: plus
        // its peers sorted, so bo@x,ada@x becomes ada@x,bo@x. An unknown id has no address.
        assertEquals(ThreadAddress.team, TeamRoute.address(TeamRoute.Thread("team"), threads, people))
        assertEquals("group:ada@x,bo@x", TeamRoute.address(TeamRoute.Thread("g"), threads, people)?.id)
        assertNull(TeamRoute.address(TeamRoute.Thread("gone"), threads, people))
    }

    @Test fun aCallJoinsAMeetingAsksWhenReachableAndRefusesOtherwise() {
        // A peer in a meeting is joined in the room they are in. Available or active peers are
        // asked in their own room. DND is not reachable. No room, self and agent each have their
        // own refusal.
        assertEquals(CallPlan.Join("room-1"), peer("a@x", PeerStatusValue.IN_MEETING, inRoom = "room-1").callPlan)
        assertEquals(CallPlan.Ask("ada"), peer("a@x").callPlan)
        assertEquals(CallPlan.Ask("ada"), peer("a@x", PeerStatusValue.ACTIVE).callPlan)
        assertEquals(CallPlan.Unavailable(CallRefusal.NOT_REACHABLE), peer("a@x", PeerStatusValue.DND).callPlan)
        assertEquals(CallPlan.Unavailable(CallRefusal.NO_ROOM), peer("a@x", room = null).callPlan)
        assertEquals(CallPlan.Unavailable(CallRefusal.SELF), peer("a@x", self = true).callPlan)
        assertEquals(CallPlan.Unavailable(CallRefusal.AGENT), peer("a@x", agent = true).callPlan)
    }

    @Test fun aRingIsAnnouncedOnceAndAWaveLinksTheCallersRoom() {
        val ring = IncomingRing(RingKind.WAVE, "ada@x", "Ada Lovelace", "ada", 1_500, 9_000)
        // The first plan announces the wave, with a join link built by the given function from the
        // caller's room slug.
        val first = RingNotices.plan(ring, null) { "https://w/room/$it" }
        assertEquals("https://w/room/ada", first.notice?.joinUrl)
        // Passing back first.announced suppresses a second notice for the same ring.
        assertNull(RingNotices.plan(ring, first.announced) { it }.notice)
        // A call ring's notice carries no join link.
        assertNull(RingNotices.plan(ring.copy(kind = RingKind.CALL), null) { it }.notice?.joinUrl)
        // With no ring, the plan holds neither a notice nor an announced ring.
        assertEquals(RingNotices.Plan(null, null), RingNotices.plan(null, first.announced) { it })
    }

    @Test fun italicOnBoldTextMakesItBoldAndItalic() {
        // Offsets 4 to 5 select b inside **b**. Italic adds one star on each side, giving ***b***.
        // Applying it again at 5 to 6 removes them.
        assertEquals("a ***b*** c", ThreadMarkdownEditing.apply(FormatAction.ITALIC, "a **b** c", 4, 5).text)
        assertEquals("a **b** c", ThreadMarkdownEditing.apply(FormatAction.ITALIC, "a ***b*** c", 5, 6).text)
    }

    @Test fun transcriptRowsGroupMarkUnreadAndFoldAgentSteps() {
        // The expected rows are: a day header; 1; 2, grouped with 1; the unread mark; 3; one trail
        // holding agent events 4 and 5; then 6 and 7. The mark lands after 2, which is mine, even
        // though 2 was sent after the 1500 boundary.
        val rows = ThreadTranscript.rows(
            listOf(
                message("1", 1_000, mine = true), message("2", 2_000, mine = true), message("3", 3_000),
                message("4", 4_000, from = "bot@x", event = true), message("5", 5_000, from = "bot@x", event = true),
                message("6", 6_000), message("7", 7_000, deleted = true),
            ),
            unreadBoundaryMs = 1_500, agentEmails = setOf("bot@x"), zone = ZoneOffset.UTC,
        )
        assertTrue(rows[0] is TranscriptRow.Day)
        assertEquals(listOf(false, true), rows.filterIsInstance<TranscriptRow.Message>().take(2).map { it.grouped })
        assertEquals(TranscriptRow.UnreadMark, rows[3])
        assertEquals(listOf("4", "5"), (rows[5] as TranscriptRow.Trail).steps.map { it.id })
        // 6 follows the agent trail, and 7 is deleted. Neither is grouped, although both come from
        // ada@x.
        assertEquals(listOf(false, false), rows.filterIsInstance<TranscriptRow.Message>().takeLast(2).map { it.grouped })
    }
}
