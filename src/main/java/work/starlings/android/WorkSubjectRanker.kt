package work.starlings.android

import java.time.LocalDate
import kotlin.math.pow

/**
 * Scores and orders work subjects for the rail, highest first. Every point of a score carries a named
 * [WorkRankReason]; the score only orders subjects, it never filters them.
 */
object WorkSubjectRanker {

    /**
     * Score and order [subjects] (highest first). [signals] is keyed by [WorkRankSubject.id]; a
     * subject with no entry contributes nothing for any of those signals.
     */
    fun rank(
        subjects: List<WorkRankSubject>,
        signals: Map<String, WorkRankSignals> = emptyMap(),
        now: Long,
        criteria: WorkRankCriteria = WorkRankCriteria.DEFAULT,
    ): List<RankedWorkSubject> = subjects
        .map { rankOne(it, signals[it.id] ?: WorkRankSignals(), now, criteria) }
        .sortedWith(
            compareByDescending<RankedWorkSubject> { it.score }
                .thenByDescending { Upcoming.parse(it.subject.lastActivityAt) ?: Long.MIN_VALUE }
                .thenComparator { a, b -> a.subject.title.compareTo(b.subject.title, ignoreCase = true) }
                .thenBy { it.subject.id },
        )

    /**
     * The ordered items the rail shows: the ranked list, capped at [WorkRankCriteria.railLimit].
     *
     * When [holding] names an item present both in the ranked list and in [previous] (the prior
     * order by id), that item is moved back to its previous position so it does not jump while held.
     */
    fun rail(
        subjects: List<WorkRankSubject>,
        signals: Map<String, WorkRankSignals> = emptyMap(),
        now: Long,
        criteria: WorkRankCriteria = WorkRankCriteria.DEFAULT,
        holding: String? = null,
        previous: List<String> = emptyList(),
    ): List<RankedWorkSubject> {
        val ranked = rank(subjects, signals, now, criteria).toMutableList()
        val holdIndex = ranked.indexOfFirst { it.subject.id == holding }
        val resultIndex = previous.indexOf(holding)
        // The move happens only when the held id is in both lists and its position changed.
        if (holding != null && holdIndex >= 0 && resultIndex >= 0 && holdIndex != resultIndex) {
            val held = ranked.removeAt(holdIndex)
            // Removal shrinks the list, so an old position past the end appends the item. For
            // example, a previous index of 9 in a 4-item list lands at index 3.
            ranked.add(resultIndex.coerceAtMost(ranked.size), held)
        }
        // The cap is applied after the move, so a held item moved past the limit drops off. A
        // negative limit gives an empty rail rather than making take throw.
        return ranked.take(criteria.railLimit.coerceAtLeast(0))
    }

    private fun rankOne(
        subject: WorkRankSubject,
        signal: WorkRankSignals,
        now: Long,
        c: WorkRankCriteria,
    ): RankedWorkSubject {
        val reasons = mutableListOf<WorkRankReason>()
        var score = 0.0
        fun addReason(code: WorkRankReasonCode, points: Double) {
            // Zero or negative points add neither score nor reason, so every reason holds positive
            // points.
            if (points <= 0.0) return
            score += points
            reasons += WorkRankReason(code, points)
        }

        if (signal.starred) addReason(WorkRankReasonCode.STARRED, c.starred)
        if (signal.directAttention) addReason(WorkRankReasonCode.DIRECT_ATTENTION, c.directAttention)
        if (signal.unread) addReason(WorkRankReasonCode.UNREAD, c.unread)

        // The count is clamped to the range 0 to overdueCap. With a cap of 3, five overdue tasks
        // score 3 × overduePerTask.
        addReason(
            WorkRankReasonCode.OVERDUE,
            minOf(maxOf(0, subject.overdueTasks), c.overdueCap) * c.overduePerTask,
        )

        // Only an event today or on an upcoming day within the horizon earns points; a past event
        // earns nothing.
        (if (subject.kind == "event") eventDay(subject.eventDate) else null)?.let { eventDay ->
            val daysAway = eventDay - Math.floorDiv(now, DAY_MS)
            // Both sides are UTC epoch days, so "today" follows the UTC calendar. For example,
            // with base 10 and a decay of 2, an event 3 days away scores 10 − 2×2 = 6.
            when {
                daysAway == 0L -> addReason(WorkRankReasonCode.EVENT_TODAY, c.eventToday)
                daysAway in 1..c.eventHorizonDays.toLong() -> addReason(
                    WorkRankReasonCode.EVENT_SOON,
                    (c.eventSoonBase - (daysAway - 1) * c.eventSoonDecayPerDay).coerceAtLeast(0.0),
                )
            }
        }

        // The clamped count also gates STALE_WORK below.
        val openWork = minOf(maxOf(0, subject.openTasks), c.openWorkCap)
        addReason(WorkRankReasonCode.OPEN_WORK, openWork * c.openWorkPerTask)

        val lastActivity = Upcoming.parse(subject.lastActivityAt)
        if (lastActivity != null) {
            // A future timestamp clamps to age 0, so the decay never exceeds 1.0.
            val age = (now - lastActivity).coerceAtLeast(0L)
            // Half-life decay: 1.0 at t=0, 0.5 at one half-life, 0.25 at two.
            val decay = 0.5.pow(age.toDouble() / c.activityHalfLifeMs)
            addReason(WorkRankReasonCode.RECENT_ACTIVITY, c.recentActivityMax * decay)

            // Open work whose last activity has sat for a while is surfaced on its own.
            if (openWork > 0 && age >= c.staleAfterMs) addReason(WorkRankReasonCode.STALE_WORK, c.staleWork)
        }

        return RankedWorkSubject(subject, score, reasons)
    }

    /**
     * 86,400,000 ms.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /**
     * The epoch-day number of the leading `yyyy-MM-dd` of [eventDeadline], or null when there is
     * none.
     */
    private fun eventDay(eventDeadline: String?): Long? {
        val deadline = eventDeadline ?: return null
        val prefix = DATE_PREFIX.find(deadline)?.destructured ?: return null
        val (y, m, d) = prefix
        // Adding months and days to January 1 rolls out-of-range values over instead of throwing.
        // For example, 2024-02-30 becomes March 1 and month 13 becomes January of the next year.
        return LocalDate.of(y.toInt(), 1, 1)
            .plusMonths((m.toLong() - 1))
            .plusDays(d.toLong() - 1)
            .toEpochDay()
    }

    /** The leading `yyyy-MM-dd` of a date or timestamp. */
    private val DATE_PREFIX = Regex("^(\\d{4})-(\\d{2})-(\\d{2})")
}
