/*
 * Tests MeetingCountdownRules as pure functions on one fixed agenda. The agenda holds a single
 * meeting from 12:45 to 13:15 UTC, and "now" is noon. plan decides between Show, with the instant
 * to count to, and None. nextChange gives the instant at which the plan must be worked out again.
 */
package work.starlings.android.widgets

import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

/** When the countdown shows the focus meeting, what it counts to, and when it is looked at again. */
class MeetingCountdownRulesTest {
    private val zone = ZoneOffset.UTC
    private val noon = OffsetDateTime.of(2026, 3, 10, 12, 0, 0, 0, zone)
    private val now = noon.toInstant().toEpochMilli()
    private val hour = 3_600_000L
    private val file = WidgetAgendaFile(
        owner = "robin@acme.example",
        savedAtMs = now,
        meetings = listOf(WidgetMeeting("m1", "Review", noon.plusMinutes(45).toString(), noon.plusMinutes(75).toString())),
    )

    @Test
    fun countsToTheStartWithinTheLeadThenToTheEnd() {
        // A 15-minute lead does not reach a meeting 45 minutes away, so there is None. Switching
        // the countdown off also gives None, even with an hour's lead.
        assertEquals(MeetingCountdownRules.Plan.None, MeetingCountdownRules.plan(file, now, enabled = true, leadMs = hour / 4, zone = zone))
        assertEquals(MeetingCountdownRules.Plan.None, MeetingCountdownRules.plan(file, now, enabled = false, leadMs = hour, zone = zone))
        // With an hour's lead the meeting at 12:45 is inside it, so the target is its start: now
        // plus 45 minutes.
        val ahead = MeetingCountdownRules.plan(file, now, enabled = true, leadMs = hour, zone = zone) as MeetingCountdownRules.Plan.Show
        assertEquals(now + 45 * 60_000, ahead.target)
        // At 13:00 the meeting has started, so the target moves to its end at 13:15: now plus 75
        // minutes.
        val started = MeetingCountdownRules.plan(file, now + hour, enabled = true, leadMs = hour, zone = zone) as MeetingCountdownRules.Plan.Show
        assertEquals(now + 75 * 60_000, started.target)
    }

    @Test
    fun looksAgainWhenTheLeadIsReachedJustAfterTheInstant() {
        // A 15-minute lead is reached 30 minutes from now.
        assertEquals(now + 30 * 60_000 + 1_000, MeetingCountdownRules.nextChange(file, now, hour / 4, zone))
    }
}
