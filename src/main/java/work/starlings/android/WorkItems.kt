package work.starlings.android

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The Work surface's pure policy: how the unified task/issue list is sorted, grouped, staged and
 * labelled. Kept as a pure `object` so it can be unit-tested without Android.
 */
object WorkItems {
    /** How many upcoming cards the focus list previews when nothing is on your plate. */
    const val FOCUS_NEXT_ROWS = 3

    /** Stages that count as "in motion" for the focus list and the Mine row badge. */
    private val focusStages: Set<WorkStage> = setOf(WorkStage.DOING, WorkStage.REVIEW, WorkStage.BLOCKED)

    /** Matches a `YYYY-MM-DD` civil-date prefix. */
    private val civilDate = Regex("^(\\d{4})-(\\d{2})-(\\d{2})")

    /** Due-soonest first, then by id. */
    private val byDue = compareBy<WorkCard>(
        { it.workDueDate ?: Long.MIN_VALUE },
        { it.workId },
    )

    /** Most-recently-moved first; nil sinks to the end, then by id. */
    private val byRecentMovement = compareBy<WorkCard>(
        { it.workUpdatedAt == null },
        { -(it.workUpdatedAt ?: 0L) },
        { it.workId },
    )

    /** The pure plan of open cards. `now` and `zone` are injected so it is deterministic. */
    fun <T : WorkCard> plan(items: List<T>, now: Long, zone: ZoneId): WorkPlan<T> =
        plan(items, now, zone) { it.workIsDone }

    /**
     * The pure plan, parametrized on "done": [plan] uses the card's own [WorkCard.workIsDone], while
     * callers that have already filtered out finished cards pass `{ false }`.
     */
    private fun <T : WorkCard> plan(items: List<T>, now: Long, zone: ZoneId, isDone: (T) -> Boolean): WorkPlan<T> {
        // Drop the open issue a live task already represents through its linked GitHub ref
        // (null when the task is unlinked, so it never dedupes).
        val representedIssues = items
            .filter { it.workOrigin == WorkItemOrigin.TASK && !isDone(it) }
            .mapNotNull { it.workGithubRef }
            .toSet()
        // An issue is hidden only when its workId equals the workGithubRef of a task that is not
        // done, so finishing the task brings its issue back into the plan.
        val folded = items.filter { !isDone(it) && (it.workOrigin != WorkItemOrigin.ISSUE || it.workId !in representedIssues) }
        val section = folded.associate { it.workId to classify(it, now, zone) }
        // Group by section, then order within each; empty sections are left out.
        val ordered = WorkSection.entries.associate { s ->
            val inSection = folded.filter { classify(it, now, zone) == s }
            val sorted = when (s) {
                // Inbox and undated cards may have no due date to order by, so they are ordered by
                // most recent movement instead.
                WorkSection.INBOX, WorkSection.UNDATED -> inSection.sortedWith(byRecentMovement)
                else -> inSection.sortedWith(byDue)
            }
            s to sorted
        }.filterValues { it.isNotEmpty() }
        val order = WorkSection.entries.flatMap { ordered[it].orEmpty() }
        return WorkPlan(order, ordered, section)
    }

    /** Inbox wins over dates. */
    private fun classify(item: WorkCard, now: Long, zone: ZoneId): WorkSection =
        if (!item.workIsFiled) WorkSection.INBOX else dateSection(item.workDueDate, now, zone)

    /** The date-only section for a due time, compared by civil day in [zone]. */
    fun dateSection(due: Long?, now: Long, zone: ZoneId): WorkSection {
        due ?: return WorkSection.UNDATED
        // Both times are reduced to civil days in zone, so a due time earlier today is still
        // TODAY, not LATE.
        val day = Upcoming.civilDay(due, zone)
        val today = Upcoming.civilDay(now, zone)
        return when {
            day < today -> WorkSection.LATE
            day == today -> WorkSection.TODAY
            else -> WorkSection.SOON
        }
    }

    /**
     * The one answer to "what is my work" ([MineFocus]): late first, then today, then in-motion,
     * then — only when nothing is on your plate — the next few.
     */
    fun <T : WorkCard> focus(plan: WorkPlan<T>, now: Long, zone: ZoneId): MineFocus<T> {
        // One pass over the planned order into late, today, in-motion and soon buckets.
        val late = mutableListOf<T>()
        val today = mutableListOf<T>()
        val inFlight = mutableListOf<T>()
        val soon = mutableListOf<T>()
        for (item in plan.order) {
            // This re-derives the date section and ignores filing, so an unfiled card that is late
            // or due today still goes into the late or today bucket here.
            val dated = dateSection(item.workDueDate, now, zone)
            when (dated) {
                WorkSection.LATE -> late += item
                WorkSection.TODAY -> today += item
                else -> when {
                    // Stage is checked only for soon or undated cards; a card that is in motion
                    // and also late or due today is counted under late or today, never twice.
                    stage(item) in focusStages -> inFlight += item
                    // Soon cards are only a preview, used when nothing else is on the plate.
                    dated == WorkSection.SOON -> soon += item
                    else -> Unit // undated and not in motion: neither on the plate nor previewed
                }
            }
        }
        // The plan order starts with the inbox, so each bucket is re-sorted and concatenated so
        // that late cards come first, then today, then in-motion.
        val onYourPlate = late.sortedWith(byDue) + today.sortedWith(byDue) + inFlight.sortedWith(byRecentMovement)
        return if (onYourPlate.isNotEmpty()) {
            MineFocus(onYourPlate, next = false, lateCount = late.size, todayCount = today.size)
        } else {
            // This is reached only when nothing is late, due today or in motion; it previews at
            // most FOCUS_NEXT_ROWS of the soonest dated cards and reports zero counts.
            MineFocus(soon.sortedWith(byDue).take(FOCUS_NEXT_ROWS), next = true, lateCount = 0, todayCount = 0)
        }
    }

    /**
     * The rows the lists render, derived from the same [focus] answer. The next-soon preview is only
     * shown under its own divider, so it is omitted here.
     */
    fun <T : WorkCard> focusRows(plan: WorkPlan<T>, now: Long, zone: ZoneId): List<T> {
        val f = focus(plan, now, zone)
        return if (f.next) emptyList() else f.rows
    }

    /**
     * A card's date-awareness, filing and stage ([MineWhen]), computed in one place so every Mine
     * row badges the same answer.
     */
    fun mineWhen(item: WorkCard, now: Long, zone: ZoneId): MineWhen {
        val due = item.workDueDate
        val day = when (dateSection(due, now, zone)) {
            WorkSection.LATE -> MineWhen.Day.LATE
            WorkSection.TODAY -> MineWhen.Day.TODAY
            WorkSection.SOON -> MineWhen.Day.SOON
            else -> MineWhen.Day.UNDATED
        }
        // The year is named only when the due date falls in a different year than now.
        val year: (Long) -> Int = { ms -> Instant.ofEpochMilli(ms).atZone(zone).year }
        val st = stage(item)
        return MineWhen(
            unfiled = !item.workIsFiled,
            day = day,
            dueMs = due,
            withYear = due != null && year(due) != year(now),
            // Only in-motion stages get a word.
            stage = st.takeIf { it in focusStages },
        )
    }

    /**
     * A [MineWhen]'s strings, in the order they read — inbox, when, then stage — joined by " · ".
     * A stage without a matching [MineWhenWord] is skipped rather than failing.
     *
     * [word] and [formatDate] are injected so the join can be covered by a JVM test.
     */
    fun mineWhenLabel(
        rowWhen: MineWhen,
        formatDate: (ms: Long, withYear: Boolean) -> String,
        word: (MineWhenWord) -> String = { it.title },
    ): String {
        val parts = buildList {
            if (rowWhen.unfiled) add(word(MineWhenWord.UNFILED))
            val date = rowWhen.dueMs?.let { formatDate(it, rowWhen.withYear) }.orEmpty()
            when (rowWhen.day) {
                MineWhen.Day.LATE -> {
                    add(word(MineWhenWord.OVERDUE))
                    if (date.isNotEmpty()) add(date)
                }
                MineWhen.Day.TODAY -> add(word(MineWhenWord.TODAY))
                // Falls back to the undated word when there is no formatted date.
                MineWhen.Day.SOON -> add(date.ifEmpty { word(MineWhenWord.UNDATED) })
                // For an unfiled card the inbox word already stands in for the missing date, so
                // the undated word is not added as well.
                MineWhen.Day.UNDATED -> if (!rowWhen.unfiled) add(word(MineWhenWord.UNDATED))
            }
            // The stage is matched to its word by wire value, and a stage with no matching word
            // adds nothing.
            rowWhen.stage?.let { stage -> MineWhenWord.entries.firstOrNull { it.wire == stage.wire }?.let { add(word(it)) } }
        }
        // For example, parts such as the inbox word, a date and a stage are joined into "a · b ·
        // c", and an empty list gives an empty string.
        return parts.joinToString(" \u00B7 ")
    }

    /**
     * Where an event on [eventDate] (a `YYYY-MM-DD` civil-date prefix) sits relative to today:
     * today is [EventPhase.LIVE], before today [EventPhase.PAST], otherwise or unparseable
     * [EventPhase.UPCOMING].
     */
    fun eventPhase(eventDate: String?, now: Long, zone: ZoneId): EventPhase {
        // An unparseable or missing date is reported as upcoming rather than as past.
        val days = eventDaysUntil(eventDate, now, zone) ?: return EventPhase.UPCOMING
        return when {
            days < 0 -> EventPhase.PAST
            days == 0 -> EventPhase.LIVE
            else -> EventPhase.UPCOMING
        }
    }

    /** Whole days between today and the event's `YYYY-MM-DD` date (`0` when it is today, negative when
     *  past), or null when the date does not parse. */
    fun eventDaysUntil(eventDate: String?, now: Long, zone: ZoneId): Int? {
        val eventDay = civilDay(eventDate) ?: return null
        // Gives a signed whole-day difference, for example 1 when the event is tomorrow and -1
        // when it was yesterday.
        return (eventDay.toEpochDay() - Upcoming.civilDay(now, zone)).toInt()
    }

    /** The countdown label for an event date, derived from dates alone. */
    fun eventCountdownLabel(eventDate: String?, now: Long, zone: ZoneId): String {
        val days = eventDaysUntil(eventDate, now, zone) ?: return EventPhase.UPCOMING.label
        return when {
            days < 0 -> EventPhase.PAST.label
            days == 0 -> EventPhase.LIVE.label
            // The singular form is used only for exactly one day.
            days == 1 -> "1 day left"
            else -> "$days days left"
        }
    }

    /** Parse a `YYYY-MM-DD` civil-date prefix; null when absent or not a valid date. */
    fun civilDay(date: String?): LocalDate? {
        if (date == null) return null
        // The regex is anchored only at the start, so any trailing text such as a time part is
        // ignored.
        val match = civilDate.find(date) ?: return null
        val (y, m, d) = match.destructured
        // An out-of-range month or day makes LocalDate.of throw, and that throw is turned into
        // null.
        return try { LocalDate.of(y.toInt(), m.toInt(), d.toInt()) } catch (_: Throwable) { null }
    }

    /** A card's kanban stage — the pure seam behind the Board. A task's column is its `status`
     *  (unknown statuses read as queued); an issue's is its `state` + the hub stage labels. */
    fun stage(item: WorkCard): WorkStage = when (item.workOrigin) {
        // A null status reads the same as an unknown one, which is Queued.
        WorkItemOrigin.TASK -> when (item.workTaskStatus ?: "") {
            "review" -> WorkStage.REVIEW
            "in_progress" -> WorkStage.DOING
            "blocked" -> WorkStage.BLOCKED
            "completed" -> WorkStage.DONE
            "declined", "cancelled" -> WorkStage.DROPPED
            "proposed" -> WorkStage.QUEUED
            "pending" -> WorkStage.QUEUED
            else -> WorkStage.QUEUED
        }
        // A closed issue with a null or unrecognised state reason reads as Done.
        WorkItemOrigin.ISSUE -> if (item.workIssueState == "closed") {
            when (item.workIssueStateReason) {
                "not_planned", "duplicate" -> WorkStage.DROPPED
                else -> WorkStage.DONE
            }
        } else {
            // Labels match case-insensitively. When several stage labels are present, blocked wins
            // over review, and review wins over doing.
            val labels = item.workLabels.map { it.lowercase() }.toSet()
            when {
                WorkStage.BLOCKED.issueLabel in labels -> WorkStage.BLOCKED
                WorkStage.REVIEW.issueLabel in labels -> WorkStage.REVIEW
                WorkStage.DOING.issueLabel in labels -> WorkStage.DOING
                else -> WorkStage.QUEUED
            }
        }
    }

    /**
     * The write that puts a card in [stage] — the inverse of [stage].
     *
     * A task gets a **status patch**; an issue gets a **state transition** plus a replaced
     * **label set**: every incumbent stage label is stripped, and open stages other than `Queued`
     * add the target's label. `Done`/`Dropped` close the issue with a `state_reason`; open stages
     * send no `state_reason`.
     */
    fun write(stage: WorkStage, item: WorkCard): WorkStageWrite {
        if (item.workOrigin == WorkItemOrigin.TASK) {
            return WorkStageWrite.Task(stage.taskStatus)
        }
        // Strip every incumbent stage label, keep non-stage labels.
        val kept = item.workLabels.filter { it.lowercase() !in WorkStage.allIssueLabels }
        // Queued carries no stage label. Dropped is always written as not_planned, so an issue
        // closed as a duplicate and written back to Dropped changes its reason.
        return when (stage) {
            WorkStage.DONE -> WorkStageWrite.Issue(state = "closed", stateReason = "completed", labels = kept)
            WorkStage.DROPPED -> WorkStageWrite.Issue(state = "closed", stateReason = "not_planned", labels = kept)
            WorkStage.QUEUED -> WorkStageWrite.Issue(state = "open", stateReason = null, labels = kept)
            else -> WorkStageWrite.Issue(state = "open", stateReason = null, labels = kept + stage.issueLabel!!)
        }
    }

    /** Whether `item` is an **open** issue the agent is working on — an unfinished issue carrying a
     *  stage label. */
    fun isHeldByAgent(item: WorkCard): Boolean =
        item.workOrigin == WorkItemOrigin.ISSUE &&
            !stage(item).isFinished &&
            item.workLabels.any { it.lowercase() in WorkStage.allIssueLabels }

    /** The issue **holder** axis: [WorkHolderChoice.PEOPLE] keeps only cards not held by an agent,
     *  [WorkHolderChoice.AGENTS] keeps only agent-held ones, and `agent:<address>` keeps only cards held
     *  by an agent when [agentEmail] matches that address. Any other filter keeps everything. */
    fun passesHolderFilter(item: WorkCard, filter: String, agentEmail: String?): Boolean = when (filter) {
        WorkHolderChoice.PEOPLE.wire -> !isHeldByAgent(item)
        WorkHolderChoice.AGENTS.wire -> isHeldByAgent(item)
        else -> if (filter.startsWith("agent:")) {
            // The address is trimmed and lowercased, and agentEmail is normalised the same way, so
            // case and surrounding spaces never cause a mismatch.
            val address = filter.removePrefix("agent:").trim().lowercase()
            isHeldByAgent(item) && (agentEmail ?: "").trim().lowercase() == address
        } else {
            true
        }
    }

    /** The task sub-sort predicate: the late-only due axis and the responsible-party axis. A non-task
     *  item is withdrawn once either axis is off `Any`, so the facet only narrows tasks. */
    fun passesTaskFilter(item: WorkCard, due: WorkDueFilter, side: WorkSideFilter, now: Long, zone: ZoneId): Boolean {
        if (due == WorkDueFilter.ANY && side == WorkSideFilter.ANY) return true
        // Once either axis is narrowed, every card that is not a task is excluded.
        if (item.workOrigin != WorkItemOrigin.TASK) return false
        if (due == WorkDueFilter.OVERDUE) {
            // A finished task never counts as overdue, even when its due day has passed.
            if (stage(item).isFinished) return false
            if (dateSection(item.workDueDate, now, zone) != WorkSection.LATE) return false
        }
        // A missing or empty party reads as Unassigned.
        if (side != WorkSideFilter.ANY) {
            // Apart from the empty check, the party string is compared to the wire value exactly,
            // including case.
            val party = item.workResponsibleParty?.takeIf { it.isNotEmpty() } ?: WorkSideFilter.UNASSIGNED.wire
            if (party != side.wire) return false
        }
        return true
    }

    /** Finished (closed/completed) work, most-recently-moved first, optionally within a [finishedSince]
     *  window (an epoch-millis cutoff; `null` = all time). Cards without an update time are kept. */
    fun <T : WorkCard> recentlyClosed(items: List<T>, finishedSince: Long? = null): List<T> =
        items.filter { stage(it).isFinished }
            .filter { card ->
                val updated = card.workUpdatedAt
                // The cutoff is inclusive, and a card with no update time is always kept.
                finishedSince == null || updated == null || updated >= finishedSince
            }
            .sortedWith(byRecentMovement)

    /** The kanban buckets: open work grouped by its pure [stage] in plan order, followed by finished
     *  cards from [recentlyClosed] (optionally windowed by [finishedSince]). [WorkBoard.liveStatus]
     *  maps each item id to its stage. */
    fun <T : WorkCard> board(items: List<T>, now: Long, zone: ZoneId, finishedSince: Long? = null): WorkBoard<T> {
        // The LinkedHashMap keeps columns in the order their first card appears in the placed
        // list, not in WorkStage declaration order, and stages with no cards get no entry.
        val stages: MutableMap<WorkStage, MutableList<T>> = LinkedHashMap()
        val liveStatus: MutableMap<String, WorkStage> = LinkedHashMap()
        // Stages are computed once per id; if ids repeat, the last card's stage wins for all cards
        // with that id.
        val stageOf = items.associate { it.workId to stage(it) }
        // Open work by stage in plan order; finished cards follow, newest first.
        val openItems = items.filter { stageOf.getValue(it.workId).isFinished == false }
        // Open cards are planned with isDone forced false because openness was already decided by
        // stage, not by workIsDone; finished cards are appended after every open card, newest
        // first.
        val placed = plan(openItems, now, zone, isDone = { false }).order + recentlyClosed(items, finishedSince)
        for (item in placed) {
            val st = stageOf.getValue(item.workId)
            stages.getOrPut(st) { mutableListOf() }.add(item)
            liveStatus[item.workId] = st
        }
        return WorkBoard(stages, liveStatus)
    }

    /** The staffing definition: a card nobody oversees. A **task** is unowned when it has no assignee
     *  AND isn't a client to-do; an **issue** when no non-blank assignee is left AND it carries no
     *  agent stage label. */
    fun isUnowned(item: WorkCard): Boolean = when (item.workOrigin) {
        // A task whose responsible party is the client counts as owned even when it has no
        // assignee.
        WorkItemOrigin.TASK ->
            (item.workAssignee ?: "").isBlank() && item.workResponsibleParty != "client"
        // Blank assignee strings count as no assignee, and any stage label counts as agent
        // ownership.
        WorkItemOrigin.ISSUE ->
            item.workAssignees.none { it.isNotBlank() } &&
                item.workLabels.none { it.lowercase() in WorkStage.allIssueLabels }
    }

    /** The open, non-proposed unowned cards in plan order. */
    fun <T : WorkCard> unowned(items: List<T>, now: Long, zone: ZoneId): List<T> =
        plan(items.filter { !stage(it).isFinished && (it.workOrigin != WorkItemOrigin.TASK || it.workTaskStatus != "proposed") }, now, zone, isDone = { false })
            .order.filter { isUnowned(it) }
}
