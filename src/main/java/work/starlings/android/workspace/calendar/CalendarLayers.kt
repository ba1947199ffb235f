package work.starlings.android.workspace.calendar

import java.net.URLEncoder
import java.time.LocalDate
import java.time.ZoneId
import work.starlings.android.CalEvent
import work.starlings.android.CalendarDates
import work.starlings.android.api.PublicEvent
import work.starlings.contracts.CalendarAvailabilityBlock
import work.starlings.contracts.CrmWorkItem
import work.starlings.contracts.CrmWorkItemKind

/**
 * Normalise the non-event layers into the single [CalendarLayerItem] the calendar grid
 * consumes, and file them onto a day or a range. A milestone is the milestones layer, any other
 * due-dated work item the tasks layer, a public event the events layer.
 */
object CalendarLayers {

    /** Assumed length for a task with a due time but no real span: thirty minutes. */
    const val DEFAULT_TASK_MINUTES = 30

    /**
     * A task's due date or a milestone's date, as a grid event. Null when the item carries no due
     * date or it doesn't parse. A date-only due date is an all-day bar; a timed task shows as a
     * thirty-minute block.
     */
    fun workItem(item: CrmWorkItem, zone: ZoneId): CalendarLayerItem? {
        val due = item.dueAt ?: return null
        val instant = CalendarDates.parse(due, zone) ?: return null
        val allDay = CalendarDates.isAllDay(due, false)
        val start = if (allDay) CalendarDates.startOfDay(CalendarDates.day(instant, zone), zone) else instant
        val end = if (allDay) {
            // The end is exclusive: the next day's start, not the last minute of the due day.
            CalendarDates.startOfDay(CalendarDates.day(instant, zone).plusDays(1), zone)
        } else {
            // 30 * 60_000 = 1_800_000 ms past the due instant.
            start + DEFAULT_TASK_MINUTES * 60_000L
        }
        return CalendarLayerItem(
            id = "wi:${item.id}",
            kind = if (item.kind == CrmWorkItemKind.MILESTONE) CalendarLayerKind.MILESTONES else CalendarLayerKind.TASKS,
            title = item.title,
            start = start,
            end = end,
            allDay = allDay,
            detail = item.projectTitle ?: item.organizationTitle.orEmpty(),
            // The calendar tile's text: assignee plus the task's state and notes.
            assignee = item.assigneeName.orEmpty(),
            isMine = item.mine == true,
            status = item.status,
            notes = item.notes?.trim().orEmpty(),
            // Links to the account's own task, and to the work item's owning object.
            workLinks = workLinks(item),
        )
    }

    /** The work surfaces a calendar tile should offer: Mine for the signed-in account's own
     *  tasks, plus the owning object's surface (at `?pane=tasks` for a task). */
    fun workLinks(item: CrmWorkItem): List<CalendarLayerWorkLink> {
        val links = mutableListOf<CalendarLayerWorkLink>()
        val isTask = item.kind == CrmWorkItemKind.TASK
        // Milestones never get a Mine link, even when they are the account's own.
        if (isTask && item.mine == true) links.add(CalendarLayerWorkLink.Mine("/work/task/${encode(item.id)}"))
        // The first non-empty id wins: project, then lead, then event, then organization.
        val subject: Triple<String, String, String?>? = when {
            !item.projectId.isNullOrEmpty() -> Triple("project", item.projectId!!, namedTitle(item.projectTitle))
            // A lead carries no title for its link.
            !item.leadId.isNullOrEmpty() -> Triple("lead", item.leadId!!, null)
            !item.eventId.isNullOrEmpty() -> Triple("event", item.eventId!!, namedTitle(item.eventTitle))
            !item.organizationId.isNullOrEmpty() -> Triple("organization", item.organizationId!!, namedTitle(item.organizationTitle))
            else -> null
        }
        if (subject != null) {
            val (kind, id, title) = subject
            // Only tasks open the owning object at its tasks pane.
            val pane = if (isTask) "?pane=tasks" else ""
            links.add(CalendarLayerWorkLink.Subject(kind, title, "/work/$kind/${encode(id)}$pane"))
        }
        return links
    }

    /** A trimmed, non-blank name, else null. */
    private fun namedTitle(title: String?): String? = title?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A public event as a grid event. The event's own all-day flag is trusted rather than
     * re-inferred from the string. An event whose start doesn't parse is off the grid's timeline.
     */
    fun publicEvent(event: PublicEvent, zone: ZoneId): CalendarLayerItem? {
        // The elvis binds inside the else branch. An all-day event takes its date for both ends,
        // and a timed event falls back from startsAt to date.
        val rawStart = if (event.isAllDay) event.date else event.startsAt ?: event.date
        // A timed event with no endsAt ends where it starts, and the clamp below then stretches it
        // to one minute.
        val rawEnd = if (event.isAllDay) event.date else event.endsAt ?: event.startsAt ?: event.date
        val start = CalendarDates.parse(rawStart, zone) ?: return null
        // An end that doesn't parse becomes one hour after the start, which is 3_600_000 ms.
        val naturalEnd = CalendarDates.parse(rawEnd, zone) ?: (start + 60L * 60_000L)
        // A fallen end clamps to a minute after the start so the block stays layout-safe.
        // An all-day event ends, exclusively, at the next day's start.
        val end = if (event.isAllDay) {
            CalendarDates.startOfDay(CalendarDates.day(start, zone).plusDays(1), zone)
        } else {
            maxOf(naturalEnd, start + 60_000L)
        }
        return CalendarLayerItem(
            id = "pe:${event.id}",
            kind = CalendarLayerKind.EVENTS,
            title = event.title,
            start = start,
            end = end,
            allDay = event.isAllDay,
            url = event.signupUrl.orEmpty(),
            detail = event.location.orEmpty(),
        )
    }

    /**
     * An availability band as a grid block: carry the start and end instants verbatim and leave
     * the title empty. Null when either instant fails to parse, or when the band is empty or runs
     * backwards.
     */
    fun availability(block: CalendarAvailabilityBlock, zone: ZoneId): CalendarLayerItem? {
        val start = CalendarDates.parse(block.start, zone) ?: return null
        val end = CalendarDates.parse(block.end, zone) ?: return null
        // Zero-length bands are dropped as well as reversed ones.
        if (end <= start) return null
        return CalendarLayerItem(
            id = "av:${block.start}",
            kind = CalendarLayerKind.AVAILABILITY,
            title = "",
            start = start,
            end = end,
            allDay = false,
            isMine = true,
        )
    }

    /**
     * The result of de-duplicating event-layer rows against calendar events: [layers] excludes
     * the mirrored event-layer rows; [publishedEventIds] names the calendar events they matched.
     */
    data class MirrorSplit(
        val layers: List<CalendarLayerItem>,
        val publishedEventIds: Set<String>,
    )

    /**
     * Drops an events-layer row when a calendar event has the same trimmed, case-insensitive
     * title, all-day flag, start and end, so the same event doesn't render twice, and reports the
     * ids of those matching calendar events.
     */
    fun splitMirrored(
        layers: List<CalendarLayerItem>,
        events: List<CalEvent>,
    ): MirrorSplit {
        /**
         * Trimming and lowercasing let "Open Day " match "open day".
         */
        fun key(title: String, allDay: Boolean, start: Long, end: Long) =
            "${title.trim().lowercase()}|${if (allDay) "all-day" else "timed"}|$start|$end"

        /**
         * Only events-layer rows are candidates, so tasks and milestones are never dropped as
         * mirrors.
         */
        val eventKeys = layers
            .filter { it.kind == CalendarLayerKind.EVENTS }
            .map { key(it.title, it.allDay, it.start, it.end) }
            .toSet()
        /**
         * With nothing to match, the input list comes back as is.
         */
        if (eventKeys.isEmpty()) return MirrorSplit(layers, emptySet())

        val mirrored = events.filter { key(it.title, it.allDay, it.start, it.end) in eventKeys }
        if (mirrored.isEmpty()) return MirrorSplit(layers, emptySet())

        // The mirror pair shares title, all-day flag, start and end, so the same key names both copies.
        val mirroredKeys = mirrored.map { key(it.title, it.allDay, it.start, it.end) }.toSet()
        /**
         * Any events-layer row whose key matches is removed, including duplicates among the
         * layers.
         */
        val visible = layers.filterNot {
            it.kind == CalendarLayerKind.EVENTS &&
                key(it.title, it.allDay, it.start, it.end) in mirroredKeys
        }
        /**
         * The ids come from the calendar events, and repeated ids collapse in the set.
         */
        return MirrorSplit(visible, mirrored.map { it.id }.toSet())
    }

    /** The items overlapping [day], all-day rows first, then by start. */
    fun on(day: LocalDate, items: List<CalendarLayerItem>, zone: ZoneId): List<CalendarLayerItem> {
        val dayStart = CalendarDates.startOfDay(day, zone)
        val nextDayStart = CalendarDates.startOfDay(day.plusDays(1), zone)
        // Overlap is half-open. An all-day item ending exactly at the next midnight does not
        // appear on the following day.
        return items
            .filter { it.start < nextDayStart && it.end > dayStart }
            .sortedWith(compareBy({ !it.allDay }, { it.start }))
    }

    /** The items overlapping `[from, to)`. */
    fun inRange(
        items: List<CalendarLayerItem>,
        from: Long,
        to: Long,
    ): List<CalendarLayerItem> = items.filter { it.start < to && it.end > from }

    // java.net.URLEncoder is `+` for a space; route paths want `%20`.
    private fun encode(raw: String): String =
        URLEncoder.encode(raw, Charsets.UTF_8).replace("+", "%20")
}
