package work.starlings.android.workspace.home

import android.content.Context
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import java.util.Locale
import work.starlings.android.MineWhen
import work.starlings.android.MineWhenWord
import work.starlings.android.R
import work.starlings.android.SearchDoor
import work.starlings.android.SearchKind
import work.starlings.android.SearchRow
import work.starlings.android.SearchSubjectKind
import work.starlings.android.Upcoming
import work.starlings.android.WorkItems
import work.starlings.android.workspace.team.displayTitle
import work.starlings.android.workspace.team.isChannel
import work.starlings.android.workspace.team.isGroup
import work.starlings.android.workspace.team.shortName
import work.starlings.android.workspace.work.MineItem
import work.starlings.android.workspace.work.commercialDetail
import work.starlings.android.workspace.work.commercialTitle
import work.starlings.contracts.CommercialSummary
import work.starlings.contracts.InboxBookingChange
import work.starlings.contracts.InboxBookingItem
import work.starlings.contracts.InboxCardItem
import work.starlings.contracts.InboxCardItemStage
import work.starlings.contracts.InboxCommentItem
import work.starlings.contracts.InboxCommercialItem
import work.starlings.contracts.InboxDecisionItem
import work.starlings.contracts.InboxFollowUpItem
import work.starlings.contracts.InboxForwardedItem
import work.starlings.contracts.InboxInterestItem
import work.starlings.contracts.InboxInvitationItem
import work.starlings.contracts.InboxItem
import work.starlings.contracts.InboxQuestionItem
import work.starlings.contracts.InboxSalesItem
import work.starlings.contracts.InboxSubmissionItem
import work.starlings.contracts.InboxTaskItem
import work.starlings.contracts.InboxTaskSubjectRefKind
import work.starlings.contracts.KindNames
import work.starlings.contracts.ThreadKind
import work.starlings.contracts.ThreadSummaryWire
import work.starlings.contracts.UntriagedTouchSource

/**
 * Workspace and inbox text for Home: thread labels, inbox rows, the mine summary and its when,
 * commercial summaries and search row labels, in the user's locale.
 */
object HomeWorkText {
    /**
     * Every formatter here takes its locale from this, so dates, numbers and the Portuguese
     * patterns all agree with HomeText.
     */
    private fun Context.locale(): Locale = HomeText.locale(this)

    /** A medium localized date. */
    fun date(context: Context, atMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(context.locale())
            .format(Instant.ofEpochMilli(atMs).atZone(zone))

    /** A compact card date ("12 May" / "12 May 2026"), adding the year only when it is not [nowMs]'s. */
    fun cardDate(context: Context, atMs: Long, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        // The years are compared in the same zone the date is shown in. 23:30 UTC on 31 Dec is
        // already next year in UTC+1, so the year check follows the zone the reader sees.
        val sameYear = Instant.ofEpochMilli(atMs).atZone(zone).year == Instant.ofEpochMilli(nowMs).atZone(zone).year
        return cardDate(context, atMs, !sameYear, zone)
    }

    /** A compact card date with the year shown as the caller decides. */
    fun cardDate(context: Context, atMs: Long, withYear: Boolean, zone: ZoneId = ZoneId.systemDefault()): String {
        val locale = context.locale()
        // Portuguese joins day, month and year with "de", so it gets its own patterns. Every other
        // locale keeps day-first order and only localizes the month name.
        val pt = locale.language == "pt"
        val pattern = when {
            !withYear && pt -> "d 'de' MMM"
            !withYear -> "d MMM"
            pt -> "d 'de' MMM 'de' yyyy"
            else -> "d MMM yyyy"
        }
        // Fixed patterns keep the compact day-month order whatever the locale's default date
        // style.
        return DateTimeFormatter.ofPattern(pattern, locale).format(Instant.ofEpochMilli(atMs).atZone(zone))
    }

    /**
     * Threads without a display title fall back to the generic conversation name.
     */
    fun threadTitle(context: Context, thread: ThreadSummaryWire): String =
        thread.displayTitle ?: context.getString(R.string.home_conversation)

    /** A thread's latest-message preview, attributed ("Avery: on it") when a known sender wrote it
     * in a channel or group DM; the roster names them first, else the thread's own peers. 1:1 DM
     * lines stay bare. Null when the thread carries no message yet. */
    fun threadPreview(thread: ThreadSummaryWire, rosterName: (String) -> String?): String? {
        // An empty preview counts as no message, giving null rather than a blank line.
        val preview = thread.lastMessagePreview?.takeIf { it.isNotEmpty() } ?: return null
        // Lowercased with Locale.ROOT so the roster and peer matches ignore case without
        // locale-specific casing rules. A missing or empty sender leaves the preview bare.
        val sender = thread.lastSenderEmail?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return preview
        // Only 1:1 DMs stay bare. Group DMs and every other thread kind go on to be attributed.
        if (thread.kind == ThreadKind.DM && !thread.isGroup) return preview
        // The roster gets the lowercased email. Peers are compared lowercased too. If neither
        // names the sender, the preview stays bare rather than showing a raw address.
        val name = rosterName(sender)
            ?: thread.peers.orEmpty().firstOrNull { it.email.lowercase(Locale.ROOT) == sender }?.shortName
            ?: return preview
        return "$name: $preview"
    }

    /** A thread's unread label, named by where it lives. */
    fun threadLabel(context: Context, thread: ThreadSummaryWire): String {
        val title = threadTitle(context, thread)
        // Channels read as unread "in" the title, everything else as unread "from" it.
        return context.getString(if (thread.kind.isChannel) R.string.home_unread_in else R.string.home_unread_from, title)
    }

    /** An inbox row's headline. */
    fun title(context: Context, item: InboxItem): String = when (item) {
        is InboxTaskItem -> item.task.title
        is InboxCardItem -> item.task?.title ?: item.issue?.title.orEmpty()
        is InboxFollowUpItem -> item.draft.subject
        // Open with the request itself; an empty preview names the source instead.
        is InboxSalesItem -> item.touch.preview.trim().ifEmpty { sourceLabel(context, item.touch.source) }
        is InboxCommentItem -> item.document.title
        is InboxBookingItem -> item.booking.guestName
        // An untitled invitation still reads as one.
        is InboxInvitationItem -> item.event.title.ifEmpty { context.getString(R.string.home_calendar_invitation) }
        is InboxForwardedItem -> item.event.title
        is InboxInterestItem -> item.submission.company
        is InboxSubmissionItem -> item.submission.organization.ifEmpty { item.submission.name }
        is InboxCommercialItem -> commercialTitle(context.resources, item, LocalDate.now())
        is InboxDecisionItem -> item.ask.question
        is InboxQuestionItem -> item.request.prompt
        else -> ""
    }

    /** An inbox row's secondary line, giving the item its reason and its shape. */
    fun detail(context: Context, item: InboxItem, nowMs: Long): String = when (item) {
        is InboxTaskItem -> context.getString(
            if (item.subject.kind == InboxTaskSubjectRefKind.ORGANIZATION) {
                // Organization subjects are proposed as a partner. Every other subject kind uses
                // the plain wording.
                R.string.home_proposed_partner
            } else {
                R.string.home_proposed
            },
            item.subject.title,
        )
        // Who is asking, and whose change is waiting — blocked or ready for review.
        is InboxCardItem -> context.getString(
            when (item.stage) {
                // Only BLOCKED gets the blocked wording. Every other stage, including any added
                // later, reads as awaiting review.
                InboxCardItemStage.BLOCKED -> R.string.home_card_blocked
                else -> R.string.home_card_review
            },
            item.agent.name,
            item.subject.title,
        )
        // Names who the follow-up goes to, and what it is about.
        is InboxFollowUpItem -> context.getString(
            R.string.home_followup,
            item.recipients.joinToString(", ") { it.name },
            item.subject.title,
        )
        is InboxSalesItem -> context.getString(R.string.home_sales_touch, sourceLabel(context, item.touch.source))
        // Names the subject the commented document belongs to, else the docs.
        is InboxCommentItem -> context.getString(R.string.home_comment, item.subject?.title ?: context.getString(R.string.home_docs))
        is InboxBookingItem -> bookingDetail(context, item, nowMs)
        is InboxInvitationItem -> listOfNotNull(
            context.getString(R.string.home_invitation),
            Upcoming.parse(item.event.start)?.let { cardDate(context, it, nowMs) },
            item.event.takeUnless { it.allDay }?.let { Upcoming.parse(it.start) }?.let(HomeClock::time),
            item.event.calendarSummary.takeIf(String::isNotEmpty),
        ).joinToString(" \u00b7 ")
        // A forwarded mail: its date, its clock time unless all-day, and where it came from.
        is InboxForwardedItem -> listOfNotNull(
            Upcoming.parse(item.event.start)?.let {
                // Unlike cardDate, this never adds a year and puts the month first outside
                // Portuguese. It always uses the device zone.
                DateTimeFormatter.ofPattern(
                    if (context.locale().language == "pt") "d 'de' MMM" else "MMM d",
                    context.locale(),
                ).format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()))
            },
            item.event.takeUnless { it.allDay }?.let { Upcoming.parse(it.start) }?.let(HomeClock::time),
            context.getString(R.string.home_from_email),
        ).joinToString(" \u00b7 ")
        is InboxInterestItem -> listOf(
            context.getString(R.string.home_interest),
            item.submission.name,
            item.submission.teamSize,
            item.submission.deployment,
        ).filter(String::isNotEmpty).joinToString(" \u00b7 ")
        is InboxSubmissionItem -> listOf(item.submission.title, item.submission.name, item.submission.summary)
            .filter(String::isNotEmpty)
            .joinToString(" \u00b7 ")
        is InboxCommercialItem -> commercialDetail(context.resources, item)
        // What it is, who asked, what is recommended, and when it defaults.
        is InboxDecisionItem ->
            listOf(
                context.getString(if (item.ask.overdue) R.string.home_overdue else R.string.home_decision),
                context.getString(R.string.home_asked_by, item.ask.askedBy),
                context.getString(R.string.home_recommended, item.ask.options.firstOrNull { it.key == item.ask.recommendation }?.label ?: item.ask.recommendation),
                context.getString(R.string.home_default_by, utcDay(context, item.ask.defaultBy)),
            ).joinToString(" \u00b7 ")
        // The prompt is the title; this line adds who asked and what it is about.
        is InboxQuestionItem ->
            listOf(
                context.getString(R.string.home_question),
                context.getString(R.string.home_asked_by, item.request.askedBy),
                item.request.subject?.title ?: item.request.context.orEmpty(),
            ).filter(String::isNotEmpty).joinToString(" \u00b7 ")
        else -> ""
    }

    /** A touch's origin as a label; an unrecognised source reads as its raw value. */
    fun sourceLabel(context: Context, source: UntriagedTouchSource): String = when (source) {
        // Known sources map to localized labels. Any other source shows its raw wire value.
        UntriagedTouchSource.CONTACT -> context.getString(R.string.home_source_contact)
        UntriagedTouchSource.SUPPORT_CASE -> context.getString(R.string.home_source_support)
        UntriagedTouchSource.PRICING_REQUEST -> context.getString(R.string.home_source_pricing)
        UntriagedTouchSource.READINESS_ASSESSMENT -> context.getString(R.string.home_source_readiness)
        else -> source.value
    }

    private fun bookingDetail(context: Context, item: InboxBookingItem, nowMs: Long): String {
        // A null or unparseable time yields null, so the line simply omits it.
        fun time(raw: String?): String? = Upcoming.parse(raw)?.let { HomeText.dayTime(context, it, nowMs) }
        val b = item.booking
        val lines: List<String?> = when (item.change) {
            // Reads as status, then the old start under "was", then the new start.
            InboxBookingChange.RESCHEDULED -> listOf(
                context.getString(R.string.home_rescheduled),
                time(b.previousStartTime)?.let { context.getString(R.string.home_was, it) },
                time(b.startTime),
            )
            // A cancellation shows only the start it no longer has, under "was".
            InboxBookingChange.CANCELLED -> listOf(
                context.getString(R.string.home_cancelled),
                time(b.startTime)?.let { context.getString(R.string.home_was, it) },
            )
            else -> listOf(
                context.getString(R.string.home_booked),
                time(b.startTime),
            )
        }
        // Times that are missing or fail to parse are already null and dropped, so no empty
        // segment or doubled separator appears. The guest organization comes last, and only when
        // non-empty.
        return (lines.filterNotNull() + listOfNotNull(b.guestOrganization?.takeIf { it.isNotEmpty() }))
            .joinToString(" \u00b7 ")
    }

    /**
     * A calendar date ("2026-06-15") named at UTC midnight, so a date-only deadline reads as the
     * same day in every zone. A day that does not parse is shown as given.
     */
    private fun utcDay(context: Context, day: String): String {
        // A day that does not parse as ISO yyyy-MM-dd has its exception swallowed, and the raw
        // string is shown instead.
        val parsed = runCatching { LocalDate.parse(day) }.getOrNull() ?: return day
        // Both the midnight and the formatting use UTC, so "2026-06-15" reads as 15 June
        // everywhere. At UTC-5 that instant is 19:00 on 14 June, so formatting it in the device
        // zone would show the day before.
        val atMidnightUtc = parsed.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        return date(context, atMidnightUtc, zone = ZoneOffset.UTC)
    }

    /**
     * The mine section's summary: the overdue and due-today counts that are set. Null when neither
     * is, so the section simply opens with its rows.
     */
    internal fun mineSummary(context: Context, mine: HomeMine): String? {
        // Counts of zero or below are dropped, so the summary never shows "0 overdue".
        val parts = listOfNotNull(
            mine.lateCount.takeIf { it > 0 }?.let { context.getString(R.string.home_overdue_count, it) },
            mine.todayCount.takeIf { it > 0 }?.let { context.getString(R.string.home_due_today_count, it) },
        )
        // An empty list gives null rather than "", so callers can skip the line entirely.
        return parts.takeIf(List<String>::isNotEmpty)?.joinToString(" \u00b7 ")
    }

    /** A mine row's trailing when, in the device's zone. */
    internal fun mineWhen(context: Context, mine: HomeMine, item: MineItem): String = mineWhenLabel(context, mine.whenOf(item))

    /** A [MineWhen] as words: a dated card through [cardDate], every other state through [mineWhenWord]. */
    fun mineWhenLabel(
        context: Context,
        rowWhen: MineWhen,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String =
        WorkItems.mineWhenLabel(
            rowWhen,
            { l, withYear -> cardDate(context, l, withYear, zone) },
            { mineWhenWord(context, it) },
        )

    /** A [MineWhenWord] as its label. */
    fun mineWhenWord(context: Context, word: MineWhenWord): String =
        context.getString(
            when (word) {
                // There is no else branch, so a new MineWhenWord needs its label here before this
                // compiles.
                MineWhenWord.OVERDUE -> R.string.home_overdue
                MineWhenWord.TODAY -> R.string.home_today
                MineWhenWord.UNDATED -> R.string.home_no_date
                MineWhenWord.UNFILED -> R.string.home_unfiled
                MineWhenWord.DOING -> R.string.home_in_progress
                MineWhenWord.REVIEW -> R.string.home_in_review
                MineWhenWord.BLOCKED -> R.string.home_blocked
            },
        )

    /** A locale currency amount at zero fraction digits ("$14,000") for a commercial summary.
     * A code that is not a known currency keeps the locale's own currency. */
    fun currency(context: Context, value: Double, code: String): String =
        NumberFormat.getCurrencyInstance(context.locale()).apply {
            // Currency.getInstance throws on an unknown code. runCatching absorbs that, and the
            // locale's default currency stays.
            runCatching { currency = Currency.getInstance(code) }
            // Fractions are rounded away, not truncated: 14000.6 formats as "$14,001" in en-US.
            maximumFractionDigits = 0
            minimumFractionDigits = 0
        }.format(value)

    /** A whole number in the locale's digit-group style ("1,362"). */
    fun number(context: Context, value: Long): String =
        NumberFormat.getIntegerInstance(context.locale()).format(value)

    /**
     * The commercial digest's closing line: offers, sales and pipeline amounts, new licenses
     * (or "no") and the lookback window in months.
     */
    fun commercialSummary(context: Context, summary: CommercialSummary): String =
        context.getString(
            R.string.home_commercial_summary,
            summary.offers.toInt(),
            currency(context, summary.salesAmount, summary.currencyCode),
            currency(context, summary.pipelineAmount, summary.currencyCode),
            summary.newLicenses?.let { number(context, it) } ?: context.getString(R.string.home_no),
            summary.lookbackMonths.toInt(),
        )

    /** A search row's kind label, refined by the subject door's own kind for subject rows
     * (a project reads as the workspace's project name, a lead as its lead name). */
    fun typeLabel(context: Context, names: KindNames, row: SearchRow): String {
        // Kept in a local so the `is` check below can smart-cast it to SearchDoor.Subject.
        val door = row.door
        if (row.kind == SearchKind.SUBJECT && door is SearchDoor.Subject) {
            return when (door.subjectKind) {
                // Project and lead take the workspace's own kind names from KindNames, not a
                // string resource.
                SearchSubjectKind.PROJECT -> names.project.singular
                SearchSubjectKind.LEAD -> names.lead.singular
                SearchSubjectKind.ORGANIZATION -> context.getString(R.string.home_kind_partner)
                SearchSubjectKind.EVENT -> context.getString(R.string.home_kind_event)
            }
        }
        // Kinds not listed fall back to the kind's own label, so an unknown kind still shows
        // something.
        return when (row.kind) {
            SearchKind.SUBJECT -> context.getString(R.string.home_kind_subject)
            SearchKind.PERSON -> context.getString(R.string.home_kind_person)
            SearchKind.AGENT -> context.getString(R.string.home_kind_agent)
            SearchKind.CONTACT -> context.getString(R.string.home_kind_contact)
            SearchKind.THREAD -> context.getString(R.string.home_kind_thread)
            SearchKind.DOCUMENT -> context.getString(R.string.home_kind_document)
            SearchKind.FOLDER -> context.getString(R.string.home_kind_folder)
            SearchKind.EVENT -> context.getString(R.string.home_kind_event)
            SearchKind.TASK -> context.getString(R.string.home_kind_task)
            SearchKind.ISSUE -> context.getString(R.string.home_kind_issue)
            SearchKind.GOAL -> context.getString(R.string.home_kind_goal)
            SearchKind.DECISION -> context.getString(R.string.home_kind_decision)
            SearchKind.MILESTONE -> context.getString(R.string.home_kind_milestone)
            SearchKind.CALL -> context.getString(R.string.home_kind_call)
            SearchKind.CORE -> context.getString(R.string.home_kind_core)
            else -> row.kind.label
        }
    }
}
