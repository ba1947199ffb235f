package work.starlings.android.workspace.home

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import work.starlings.android.SearchDestination
import work.starlings.android.SearchDoor
import work.starlings.android.SearchKind
import work.starlings.android.SearchVerb
import work.starlings.android.Upcoming
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.team.isSubjectChannel
import work.starlings.contracts.InboxBookingChange
import work.starlings.contracts.InboxBookingItem
import work.starlings.contracts.InboxCardItem
import work.starlings.contracts.InboxCommentItem
import work.starlings.contracts.InboxCommercialItem
import work.starlings.contracts.InboxDecisionItem
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxGuestItem
import work.starlings.contracts.InboxInterestItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.InboxItem
import work.starlings.contracts.InboxQuestionItem
import work.starlings.contracts.InboxSubmissionItem
import work.starlings.contracts.InboxTalkItem
import work.starlings.contracts.InboxTaskItem
import work.starlings.contracts.InboxTaskSubjectRefKind
import work.starlings.contracts.ThreadSummaryWire

/**
 * Member-side links that Home's rows open.
 *
 * Ids are [encode]d because they can embed `/` and `#` (`acme/app#27`).
 */
object HomeLinks {
    /**
     * Route constants are bare paths: no query string and no trailing slash.
     */
    const val CALENDAR = "/calendar"
    const val MINE = "/work/mine"
    const val WORK = "/work"

    /** A thread's door: a subject-channel thread opens its parent subject's
     *  talk pane, any other thread opens in the team surface. */
    fun thread(thread: ThreadSummaryWire): String {
        // A subject-channel thread with no parent has nothing to open and goes to Work.
        if (!thread.kind.isSubjectChannel) return teamThread(thread.id)
        val parentId = thread.parentId ?: return WORK
        return subject(thread.kind.value, parentId, listOf("pane" to "talk"))
    }

    /** An attention item's own door, falling back to Work when the item
     *  has nothing to open. */
    fun inboxItem(item: InboxItem, zone: ZoneId = ZoneId.systemDefault()): String =
        when (item) {
            is InboxCommentItem ->
                // A comment opens its subject's documents pane.
                item.subject?.let { subject(it.kind.value, it.id, listOf("pane" to "documents")) } ?: WORK
            is InboxInvitationItem -> event(item.event.id, startDay(item.event.start, zone))
            is InboxForwardedItem -> startDay(item.event.start, zone)
                ?.let { query(CALENDAR, listOf("day" to it.toString())) } ?: CALENDAR
            is InboxSubmissionItem ->
                item.submission.lead?.let { subject(it.kind.value, it.id) } ?: WORK
            is InboxInterestItem ->
                item.submission.lead?.let { subject(it.kind.value, it.id) } ?: WORK
            is InboxBookingItem ->
                // A cancelled booking, or one without a calendar event, has no
                // event to open.
                if (item.change == InboxBookingChange.CANCELLED || item.booking.googleEventId == null) WORK
                else event(
                    "primary:${item.booking.googleEventId}",
                    runCatching { LocalDate.parse(item.booking.startTime.take(10)) }.getOrNull(),
                )
            is InboxFollowUpItem -> query(WORK, listOf("followup" to item.meeting.id))
            is InboxQuestionItem -> query(WORK, listOf("question" to item.request.id))
            is InboxDecisionItem -> query(WORK, listOf("decision" to item.ask.id))
            is InboxCommercialItem -> subject(item.subject.kind.value, item.subject.id)
            is InboxTalkItem -> thread(item.thread)
            is InboxGuestItem ->
                if (item.subject.id == "intake") teamThread(item.threadId)
                else subject(item.subject.kind.value, item.subject.id)
            is InboxCardItem -> when {
                // The issue wins over the task when a card carries both.
                item.issue != null -> issue(item.issue.id)
                item.task != null -> subjectTask(item.task.id, item.subject.kind.value, item.subject.id)
                else -> subject(item.subject.kind.value, item.subject.id)
            }
            // An organization's task opens on the organization's tasks pane.
            is InboxTaskItem ->
                if (item.subject.kind == InboxTaskSubjectRefKind.ORGANIZATION)
                    // Only organization tasks use the tasks pane. Every other subject kind opens
                    // the task's own permalink.
                    subject(item.subject.kind.value, item.subject.id, listOf("pane" to "tasks"))
                else task(item.task.id)
            else -> WORK
        }

    /** The day a start instant falls on in [zone], or null when it doesn't parse. */
    private fun startDay(start: String, zone: ZoneId): LocalDate? =
        Upcoming.parse(start)?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }

    /**
     * The door a vocabulary pick takes, or null when the workspace has no such
     * screen. [roomSlug] is the room a start-room verb opens.
     */
    fun door(door: SearchDoor, roomSlug: String?): String? = when (door) {
        is SearchDoor.Subject -> subject(door.subjectKind.wire, door.id)
        is SearchDoor.Thing -> when (door.to) {
            SearchKind.PERSON -> peer(door.id, agent = false)
            SearchKind.AGENT -> peer(door.id, agent = true)
            SearchKind.THREAD -> teamThread(door.id)
            SearchKind.DOCUMENT -> document(door.id)
            // Folders have no permalink form. They open as a filter on the docs list.
            SearchKind.FOLDER -> query("/docs", listOf("folder" to door.id))
            SearchKind.CONTACT -> contact(door.id)
            SearchKind.EVENT -> event(door.id)
            SearchKind.TASK -> task(door.id)
            SearchKind.ISSUE -> issue(door.id)
            // Other kinds have no screen to open.
            else -> null
        }
        is SearchDoor.Destination -> when (door.destination) {
            SearchDestination.HOME -> "/"
            SearchDestination.CALENDAR -> CALENDAR
            SearchDestination.WORK -> WORK
            SearchDestination.TEAM -> "/team"
            SearchDestination.DOCS -> "/docs"
        }
        is SearchDoor.Settings -> "/settings#settings-${door.page.wire}"
        is SearchDoor.Verb -> when (door.verb) {
            SearchVerb.NEW_DOCUMENT -> "/docs?new=document"
            // Without a room slug, the start-room verb has no door and yields null.
            SearchVerb.START_ROOM -> roomSlug?.let { "/room/${encode(it)}" }
            SearchVerb.OPEN_INTERNAL_ROOM -> "/room/team"
            else -> null
        }
    }

    fun task(id: String) = permalink("work", "task", id)

    /** `owner/repo#27`-style ids: neither the owner nor the repo segment may
     *  hold `/`, `#` or whitespace. Malformed ids fall back to Work rather
     *  than opening a broken door. */
    fun issue(id: String): String {
        val match = issueId.matchEntire(id) ?: return WORK
        // Only owner and repo are encoded. The number group matched digits only. For example,
        // "acme/app#27" becomes "/work/issue/acme/app/27".
        return "/work/issue/${encode(match.groupValues[1])}/${encode(match.groupValues[2])}/${match.groupValues[3]}"
    }

    fun contact(id: String) = permalink("work", "contact", id)

    /** One task inside a subject: the subject's tasks pane with that task
     *  open for editing. */
    fun subjectTask(taskId: String, kind: String, subjectId: String): String =
        subject(kind, subjectId, listOf("pane" to "tasks", "task" to taskId, "edit" to "task"))

    /** A calendar event, carrying the day its start falls on in [zone]. */
    fun calendarEvent(id: String, start: String, zone: ZoneId = ZoneId.systemDefault()): String =
        event(id, Upcoming.parse(start)?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() })

    /**
     * A null day adds no pair, so the link has no '?'.
     */
    fun event(id: String, day: LocalDate? = null) =
        query(permalink("calendar", "event", id), listOfNotNull(day?.let { "day" to it.toString() }))

    fun document(id: String) = permalink("docs", "document", id)

    fun teamThread(id: String) = permalink("team", "thread", id)

    /** A person or agent page, keyed by the address's local part (the part
     *  before the last `@`). */
    fun peer(email: String, agent: Boolean): String {
        // The address is trimmed and lowercased first, so differently cased addresses share one
        // page.
        val address = email.trim().lowercase()
        val at = address.lastIndexOf('@')
        return permalink("team", if (agent) "agent" else "person", if (at > 0) address.substring(0, at) else address)
    }

    fun subject(kind: String, id: String, extra: List<Pair<String, String>> = emptyList()) =
        query(permalink("work", kind, id), extra)

    /** Member-side route: `/<surface>/<thing>/<id>`. */
    private fun permalink(surface: String, thing: String, id: String) =
        "/$surface/$thing/${encode(id)}"

    /**
     * The member surface a link opens, taken from its first path segment; an
     * empty path is Home, as is a settings page (Home holds the settings button), an unknown
     * segment is null.
     */
    fun surface(path: String): MemberSurface? {
        // The first path segment is cut at '/', '?' or '#'. So "/work/task/x" gives "work",
        // "/calendar?day=…" gives "calendar", and "/" or "/?x" gives "".
        val id = path.removePrefix("/").substringBefore('/').substringBefore('?').substringBefore('#')
        if (id.isEmpty() || id == "settings") return MemberSurface.HOME
        return MemberSurface.entries.firstOrNull { it.id == id }
    }

    fun encode(value: String): String = buildString {
        value.encodeToByteArray().forEach { byte ->
            val c = byte.toInt().toChar()
            // UTF-8 bytes of 128 and above are negative as Kotlin's Byte, so the range check sends
            // every non-ASCII byte to the escape branch. For example, "acme/app#27" becomes
            // "acme%2Fapp%2327", and "é" becomes "%C3%A9".
            if (byte in 0..127 && (c.isLetterOrDigit() || c in "-_.!~*'()")) append(c)
            else append('%').append("%02X".format(byte.toInt() and 0xFF))
        }
    }

    private fun query(path: String, extra: List<Pair<String, String>>): String {
        // An empty list returns the path untouched rather than ending it with a bare '?'.
        if (extra.isEmpty()) return path
        return path + "?" + extra.joinToString("&") { (key, value) ->
            "${formEncode(key)}=${formEncode(value)}"
        }
    }

    /** Spaces as `+`, as a form-encoded query string writes them. */
    private fun formEncode(value: String): String = encode(value).replace("%20", "+")

    /**
     * The pattern is anchored at both ends, so a trailing "#27x" or a third path segment fails the
     * match.
     */
    private val issueId = Regex("^([^/#\\s]+)/([^/#\\s]+)#(\\d+)$")
}
