/*
 * Sorts inbox items into an answer group and a file group by their source string, and searches and
 * filters them for display. `drawn` removes items that are never shown in the list, and `searched`
 * builds on it by also dropping dismissed sales touches and applying a text query. `matches` ranks
 * the texts from `searchTexts`, and `key` gives each item an identity that `removing` uses to drop
 * it from a response. The remaining helpers turn subject refs, commercial items, bookings and
 * calendar events into display lines or references.
 */
package work.starlings.android.workspace.work

import java.time.LocalDate
import work.starlings.android.Search
import work.starlings.contracts.CalendarEventWire
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.InboxBookingChange
import work.starlings.contracts.InboxBookingItem
import work.starlings.contracts.InboxCardItem
import work.starlings.contracts.InboxCardItemStage
import work.starlings.contracts.InboxCommentItem
import work.starlings.contracts.InboxCommercialItem
import work.starlings.contracts.InboxCommercialItemEvent
import work.starlings.contracts.InboxDecisionItem
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxInterestItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.InboxItem
import work.starlings.contracts.InboxNoteItem
import work.starlings.contracts.InboxQuestionItem
import work.starlings.contracts.InboxResponse
import work.starlings.contracts.InboxSalesItem
import work.starlings.contracts.InboxSource
import work.starlings.contracts.InboxSubjectRef
import work.starlings.contracts.InboxSubmissionItem
import work.starlings.contracts.InboxTalkItem
import work.starlings.contracts.InboxTaskItem
import work.starlings.contracts.InboxTaskSubjectRef
import work.starlings.contracts.InboxTaskSubjectRefKind
import work.starlings.contracts.source

object WorkInbox {
    enum class Group(val wire: String) {
        ANSWER("answer"),
        FILE("file"),
    }

    /**
     * Filter value that turns off source filtering in `matchesFilter`; it is not part of
     * `filterSources`.
     */
    const val ALL = "all"
    /**
     * Built from the `value` of each `InboxSource.known` entry, kept in that order.
     */
    val filterSources: List<String> = InboxSource.known.map { it.value }

    // Which inbox group each source lands in; unknown sources fall back to ANSWER.
    val groups: Map<String, Group> = mapOf(
        "decision" to Group.ANSWER,
        "question" to Group.ANSWER,
        "card" to Group.ANSWER,
        "followup" to Group.ANSWER,
        "mention" to Group.ANSWER,
        "guest" to Group.ANSWER,
        "task" to Group.ANSWER,
        "note" to Group.FILE,
        "sales" to Group.FILE,
        "comment" to Group.ANSWER,
        "booking" to Group.FILE,
        "invitation" to Group.ANSWER,
        "forwarded" to Group.FILE,
        "interest" to Group.FILE,
        "submission" to Group.FILE,
        "commercial" to Group.ANSWER,
    )

    fun group(source: String): Group = groups[source] ?: Group.ANSWER
    fun group(item: InboxItem): Group = group(item.source)

    /**
     * Removes `InboxItem.Other`, every item whose source is "guest", and every note, so the
     * "guest" entry in `groups` only matters to callers that group items without passing them
     * through here. Notes are reached through `notes` instead.
     */
    fun drawn(response: InboxResponse): List<InboxItem> = response.items.filter {
        it !is InboxItem.Other && it.source != "guest" && it !is InboxNoteItem
    }

    fun answer(items: List<InboxItem>): List<InboxItem> = items.filter { group(it) == Group.ANSWER }
    fun toFile(items: List<InboxItem>): List<InboxItem> = items.filter { group(it) == Group.FILE }
    fun notes(response: InboxResponse): List<InboxNoteItem> = response.items.filterIsInstance<InboxNoteItem>()

    fun filterSource(item: InboxItem): String = item.source
    /**
     * Any filter other than `ALL` must equal the item's source exactly, so an unrecognised filter
     * string matches no item.
     */
    fun matchesFilter(item: InboxItem, filter: String): Boolean = filter == ALL || filterSource(item) == filter

    /**
     * The first entry is the primary text for `matches`, so order matters. Null entries are
     * allowed and dropped later. Types not listed here give an empty list and are searched against
     * empty text.
     */
    fun searchTexts(item: InboxItem): List<String?> = when (item) {
        is InboxTalkItem -> listOf(item.thread.title, item.thread.lastMessagePreview)
        is InboxTaskItem -> listOf(item.task.title, item.subject.title)
        is InboxCardItem -> listOf(item.task?.title ?: item.issue?.title, item.agent.name, item.subject.title)
        is InboxFollowUpItem -> listOf(item.draft.subject, item.recipients.joinToString(", ") { it.name }, item.subject.title)
        is InboxSalesItem -> listOf(item.touch.organization?.name ?: item.touch.contact.name, item.touch.preview)
        is InboxCommentItem -> listOf(item.document.title, item.latest.bodyMd, item.subject?.title)
        is InboxBookingItem -> listOf(item.booking.guestName, item.booking.guestOrganization, item.booking.guestNotes)
        is InboxInvitationItem -> listOf(item.event.title, item.event.calendarSummary, item.event.location)
        is InboxForwardedItem -> listOf(item.event.title, item.event.location)
        is InboxInterestItem -> listOf(item.submission.company, item.submission.name)
        is InboxSubmissionItem -> listOf(item.submission.organization.ifEmpty { item.submission.name }, item.submission.title, item.submission.summary)
        is InboxCommercialItem -> listOf(item.subject.title, item.offer?.title ?: item.license?.product)
        is InboxDecisionItem -> listOf(item.ask.question, item.ask.askedBy, item.ask.subject?.title)
        is InboxQuestionItem -> listOf(item.request.prompt, item.request.askedBy, item.request.subject?.title ?: item.request.context)
        else -> emptyList()
    }

    fun matches(item: InboxItem, query: String): Boolean {
        val clean = query.trim()
        // A blank query returns true before the dismissed check, so here a dismissed sales item
        // still matches; `searched` excludes it separately.
        if (clean.isEmpty()) return true
        if (item is InboxSalesItem && item.touch.dismissed) return false
        val texts = searchTexts(item).filterNotNull()
        // With a booking whose guest name is "Ann", organization is null and notes are "late", the
        // primary text is "Ann" and the rest is "late".
        return Search.matches(clean, texts.firstOrNull().orEmpty(), texts.drop(1).joinToString(" "))
    }

    fun searched(response: InboxResponse, query: String): List<InboxItem> = drawn(response).filter {
        !(it is InboxSalesItem && it.touch.dismissed) && matches(it, query)
    }

    /**
     * Drops every item whose key equals `key`, including duplicates. Items whose `key` is null
     * never match a non-null key, so they stay.
     */
    fun removing(response: InboxResponse, key: String): InboxResponse =
        response.copy(items = response.items.filterNot { key(it) == key })

    /**
     * Types not listed, such as `InboxItem.Other`, have no key.
     */
    fun key(item: InboxItem): String? = when (item) {
        is InboxTalkItem -> item.key
        is InboxTaskItem -> item.key
        is InboxCardItem -> item.key
        is InboxFollowUpItem -> item.key
        is InboxNoteItem -> item.key
        is InboxSalesItem -> item.key
        is InboxCommentItem -> item.key
        is InboxBookingItem -> item.key
        is InboxInvitationItem -> item.key
        is InboxForwardedItem -> item.key
        is InboxInterestItem -> item.key
        is InboxSubmissionItem -> item.key
        is InboxCommercialItem -> item.key
        is InboxDecisionItem -> item.key
        is InboxQuestionItem -> item.key
        else -> null
    }

    /**
     * The kind goes through `CrmSubjectKind.of` by its wire value, and the fourth `SubjectRef`
     * field is always null here.
     */
    fun subject(ref: InboxSubjectRef): SubjectRef = SubjectRef(CrmSubjectKind.of(ref.kind.value), ref.id, ref.title, null)
    /**
     * A meeting ref gives null. Any other kind is converted the same way as an `InboxSubjectRef`.
     */
    fun subject(ref: InboxTaskSubjectRef): SubjectRef? =
        ref.kind.takeUnless { it == InboxTaskSubjectRefKind.MEETING }?.let { SubjectRef(CrmSubjectKind.of(it.value), ref.id, ref.title, null) }

    enum class CommercialLine { OFFER_EXPIRES, LICENSE_RENEWS, RENEWAL_PASSED }
    /**
     * Checks are in order: an expiring offer wins whatever its due date. Next, a due day strictly
     * before `today` counts as passed. A due day equal to `today`, or a null result from
     * `TaskDates.day`, falls to `LICENSE_RENEWS`.
     */
    fun commercialLine(item: InboxCommercialItem, today: LocalDate): CommercialLine = when {
        item.event == InboxCommercialItemEvent.OFFER_EXPIRING -> CommercialLine.OFFER_EXPIRES
        TaskDates.day(item.due)?.isBefore(today) == true -> CommercialLine.RENEWAL_PASSED
        else -> CommercialLine.LICENSE_RENEWS
    }
    fun commercialSubject(item: InboxCommercialItem): SubjectRef =
        SubjectRef(CrmSubjectKind.of(item.subject.kind.value), item.subject.id, item.subject.title, null)

    fun isBlocked(card: InboxCardItem): Boolean = card.stage == InboxCardItemStage.BLOCKED
    /**
     * A cancelled booking has no reference. Otherwise an event id "abc" becomes "primary:abc", and
     * a null event id gives null.
     */
    fun bookingEventReference(item: InboxBookingItem): String? =
        if (item.change == InboxBookingChange.CANCELLED) null else item.booking.googleEventId?.let { "primary:$it" }

    // Event ids may already carry a "calendarId:" prefix; strip it to get the bare id.
    fun rawEventId(event: CalendarEventWire): String {
        // For calendarId "work", the id "work:e1" becomes "e1" and the id "e1" stays "e1". Only
        // one leading prefix is removed.
        val prefix = "${event.calendarId}:"
        return if (event.id.startsWith(prefix)) event.id.removePrefix(prefix) else event.id
    }
    /**
     * The id is stripped first, so both "work:e1" and "e1" give "work:e1" rather than a doubled
     * prefix.
     */
    fun eventReference(event: CalendarEventWire): String = "${event.calendarId}:${rawEventId(event)}"
}
