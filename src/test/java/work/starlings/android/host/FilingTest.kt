/*
 * Tests MeetingFiling against a host that really ends a meeting, reading and writing its category
 * through ClientMeetingOwnerApi. stand owns the coroutine scope and the service, and stop closes
 * it after each test. Every suspend call goes through stand.run, which turns the main looper until
 * the call completes. The second test uses only MeetingFiling's functions and makes no network
 * call.
 */
package work.starlings.android.host

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.starlings.android.call.until
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.MeetingKind

/** Filing a meeting the host ended: its category, a subject found by search, the save. */
@RunWith(RobolectricTestRunner::class)
class FilingTest {
    private val stand = HostStandIn()
    /**
     * The owner API shares stand's signed-in client, so it sees the same meetings the hosts
     * create.
     */
    private val api = ClientMeetingOwnerApi(stand.signed.client)

    @After fun stop() = stand.close()

    @Test fun anEndedMeetingWaitsToBeFiledAndIsFiledUnderAProjectFoundBySearch() {
        var ended: Pair<String, String>? = null
        // onEnded hands over the room and meeting id once the end is known. The lambda keeps them
        // so the filing calls can address that meeting.
        val host = stand.hosting(stand.host(onEnded = { room, id -> ended = room to id }))
        host.end()
        // The end is reported asynchronously, so the pair is read only after until sees it set.
        until { ended != null }
        val (room, id) = ended!!
        assertTrue(MeetingFiling.nudges(stand.run { api.category(room, id) }))

        // Both subjects match "roof", but only one is a project. Searching by subjectKind(PROJECT)
        // therefore returns one row, and single() throws otherwise.
        stand.control.work.subjects += CrmSubjectWire(id = "p-7", kind = CrmSubjectKind("project"), title = "Roof repair")
        stand.control.work.subjects += CrmSubjectWire(id = "l-1", kind = CrmSubjectKind("lead"), title = "Roofing lead")
        val kind = MeetingKind.PROJECT
        val match = stand.run { api.subjects(MeetingFiling.subjectKind(kind)!!, "roof") }.single()
        val subject = MeetingFiling.Subject(match.id, match.kind, match.title)
        // A project kind needs a subject: canSave refuses with null and allows the found one.
        assertFalse(MeetingFiling.canSave(kind, null, saving = false))
        assertTrue(MeetingFiling.canSave(kind, subject, saving = false))
        stand.run { api.setCategory(room, id, MeetingFiling.update(kind, subject)) }

        val filed = stand.run { api.category(room, id) }
        // Reading the category back into a Subject shows the save kept id, kind and title, and
        // that a filed meeting no longer nudges.
        assertEquals(subject, MeetingFiling.subject(filed))
        assertFalse(MeetingFiling.nudges(filed))
    }

    @Test fun aKindWithoutASubjectDropsTheLinkAndMenusOfferPartnerAndEventAsTheRulesSay() {
        // INTERNAL takes no subject, so update clears projectId yet still carries the subject's
        // title.
        val update = MeetingFiling.update(MeetingKind.INTERNAL, MeetingFiling.Subject("p-7", CrmSubjectKind("project"), "Roof repair"))
        assertNull(update.projectId.valueOrNull)
        assertEquals("Roof repair", update.subjectTitle.valueOrNull)
        // EVENT is offered only when the current kind is already EVENT, and PARTNER is hidden when
        // offersPartner is false.
        assertFalse(MeetingKind.EVENT in MeetingFiling.menu(MeetingKind.PROJECT))
        assertTrue(MeetingKind.EVENT in MeetingFiling.menu(MeetingKind.EVENT))
        assertFalse(MeetingKind.PARTNER in MeetingFiling.menu(MeetingKind.LEAD, offersPartner = false))
        assertEquals(CrmSubjectKind("organization"), MeetingFiling.subjectKind(MeetingKind.PARTNER))
    }
}
