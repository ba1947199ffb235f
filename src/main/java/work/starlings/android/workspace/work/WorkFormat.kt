/*
 * Turns epoch-millisecond timestamps, civil dates, task and stage enums and CRM subject records
 * into localised strings for the workspace UI. Each date path converts through the system default
 * zone and the default locale, and both are read fresh on every call. Status, side and stage
 * labels are looked up in string resources. Subject summaries are assembled from smaller labels
 * joined with a middle dot, with empty pieces left out. The object holds no state, so its methods
 * can be called in any order.
 */
package work.starlings.android.workspace.work

import android.content.res.Resources
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import work.starlings.android.R
import work.starlings.android.StarlingsClock
import work.starlings.android.WorkItems
import work.starlings.android.WorkStage
import work.starlings.contracts.CrmSubjectKind
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.KindNames

/**
 * Localised display strings for workspace models.
 *
 * Date and countdown computation comes from [WorkItems] and `StarlingsClock`;
 * this object only adds the localised labels around them.
 */
object WorkFormat {

    /**
     * Resolved on every call rather than cached, so each result uses the zone the device is in at
     * that moment.
     */
    private fun zone(): ZoneId = ZoneId.systemDefault()

    fun day(ms: Long): String = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.getDefault())
        .format(Instant.ofEpochMilli(ms).atZone(zone()))

    fun dateTime(ms: Long): String = StarlingsClock.dateTime(Instant.ofEpochMilli(ms), zone())

    fun time(ms: Long): String = StarlingsClock.time(Instant.ofEpochMilli(ms), zone())

    /** Terse date for a card: `29 Jun`, plus the year only when it is
     *  not the current one. */
    fun cardDate(ms: Long, now: Long = System.currentTimeMillis()): String {
        val at = Instant.ofEpochMilli(ms).atZone(zone())
        // Both instants are placed in the local zone before comparing years, so 31 Dec 23:30 local
        // time stays in that year even when UTC has already rolled over.
        val sameYear = at.year == Instant.ofEpochMilli(now).atZone(zone()).year
        // getBestDateTimePattern reorders the skeleton for the locale, so "MMMd" can come out as
        // "d MMM" or "MMM d".
        val pattern = android.text.format.DateFormat.getBestDateTimePattern(
            Locale.getDefault(), if (sameYear) "MMMd" else "yMMMd"
        )
        return DateTimeFormatter.ofPattern(pattern, Locale.getDefault()).format(at)
    }

    /**
     * "Today at 14:32", "Tomorrow at 09:10", or a day named with the time,
     * `Fri, 12 Jun 14:32`. The day is the *local* calendar day.
     */
    fun dayTime(r: Resources, ms: Long, now: Long = System.currentTimeMillis()): String {
        val at = Instant.ofEpochMilli(ms).atZone(zone())
        // Comparing LocalDate values ignores the time of day, so 23:59 today and 00:01 tomorrow
        // land in different branches.
        val today = Instant.ofEpochMilli(now).atZone(zone()).toLocalDate()
        val time = time(ms)
        return when (at.toLocalDate()) {
            today -> r.getString(R.string.work_today_at, time)
            // Yesterday, earlier days and days after tomorrow all fall to the weekday form; with
            // now on a Wednesday and ms on Friday at 14:32 the result is like "Fri, 12 Jun 14:32".
            today.plusDays(1) -> r.getString(R.string.work_tomorrow_at, time)
            else -> {
                val pattern = android.text.format.DateFormat.getBestDateTimePattern(
                    Locale.getDefault(), "EEEdMMM"
                )
                val day = DateTimeFormatter.ofPattern(pattern, Locale.getDefault()).format(at)
                "$day $time"
            }
        }
    }

    /** A civil day rendered as a localised date. */
    fun civilDay(day: LocalDate): String = DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.getDefault())
        .format(day)

    /**
     * The when has no else branch, so adding a TaskStatus value fails to compile until it is
     * mapped here.
     */
    fun status(r: Resources, status: TaskStatus): String = r.getString(
        when (status) {
            TaskStatus.PENDING -> R.string.work_status_pending
            TaskStatus.IN_PROGRESS -> R.string.work_status_in_progress
            TaskStatus.REVIEW -> R.string.work_status_review
            TaskStatus.BLOCKED -> R.string.work_status_blocked
            TaskStatus.COMPLETED -> R.string.work_status_completed
            TaskStatus.CANCELLED -> R.string.work_status_cancelled
            TaskStatus.PROPOSED -> R.string.work_status_proposed
            TaskStatus.DECLINED -> R.string.work_status_declined
        }
    )

    fun sideMenu(r: Resources, side: TaskSide): String = r.getString(
        when (side) {
            TaskSide.TEAM -> R.string.work_side_team
            TaskSide.CLIENT -> R.string.work_side_client
            TaskSide.UNASSIGNED -> R.string.work_side_unassigned
        }
    )

    /**
     * For TEAM this returns the project group name constant instead of the resource used by
     * sideMenu; CLIENT and UNASSIGNED give the same text as sideMenu.
     */
    fun side(r: Resources, side: TaskSide): String {
        if (side == TaskSide.TEAM) return SubjectState.PROJECT_GROUP_NAME
        return sideMenu(r, side)
    }

    /** Kind-only label for a task's place, without its name. */
    fun whereKind(r: Resources, names: KindNames, kind: TaskWhereKind): String = when (kind) {
        // Project and lead take their wording from the configurable KindNames; the other kinds use
        // fixed resources, and the else branch catches any remaining TaskWhereKind value.
        TaskWhereKind.PROJECT -> names.project.singular
        TaskWhereKind.LEAD -> names.lead.singular
        TaskWhereKind.EVENT -> r.getString(R.string.work_kind_event)
        TaskWhereKind.PARTNER -> r.getString(R.string.work_kind_partner)
        TaskWhereKind.MEETING -> r.getString(R.string.work_kind_meeting)
        TaskWhereKind.NO_SUBJECT -> r.getString(R.string.work_kind_no_subject)
        else -> r.getString(R.string.work_kind_subject)
    }

    /** A task's place as one phrase — kind plus name where there is one. */
    fun where(r: Resources, names: KindNames, keys: TaskKeys?, subject: SubjectRef?, name: String?): String {
        // The kind is worked out from the keys and the subject together; for the name, a non-null
        // subject title wins over the name argument.
        val kind = TaskWhere.kind(keys, subject)
        return TaskWhere.text(whereKind(r, names, kind), kind, subject?.title ?: name)
    }

    fun stage(r: Resources, stage: WorkStage): String = r.getString(
        when (stage) {
            WorkStage.QUEUED -> R.string.work_stage_queued
            WorkStage.DOING -> R.string.work_stage_doing
            WorkStage.REVIEW -> R.string.work_stage_review
            WorkStage.BLOCKED -> R.string.work_stage_blocked
            WorkStage.DONE -> R.string.work_stage_done
            WorkStage.DROPPED -> R.string.work_stage_dropped
        }
    )

    /**
     * Lowercases the label, then capitalises the first letter of each space-separated word, so "to
     * do" becomes "To Do"; repeated spaces are kept as empty words.
     */
    fun stageTitle(r: Resources, stage: WorkStage): String =
        stage(r, stage).lowercase(Locale.getDefault())
            .split(' ').joinToString(" ") { word ->
                word.replaceFirstChar { it.titlecase(Locale.getDefault()) }
            }

    fun eventCountdown(r: Resources, eventDate: String?, now: Long): String {
        // When no day count comes back, the generic upcoming label is returned instead of a
        // countdown.
        val days = WorkItems.eventDaysUntil(eventDate, now, zone())
            ?: return r.getString(R.string.work_event_upcoming)
        return when {
            // Negative counts mean past, 0 means today, 1 uses the singular string, and 2 or more
            // go into the plural string, e.g. 5 gives the days-left text with 5.
            days < 0 -> r.getString(R.string.work_event_past)
            days == 0 -> r.getString(R.string.work_event_today)
            days == 1 -> r.getString(R.string.work_event_one_day_left)
            else -> r.getString(R.string.work_event_days_left, days)
        }
    }

    fun subjectKind(r: Resources, names: KindNames, subject: CrmSubjectWire): String = when {
        subject.kind == CrmSubjectKind.PROJECT ->
            if (SubjectState.group(subject.kind.value, subject.title, subject.isInternal) == SubjectGroup.ENVISIONING)
                SubjectState.PROJECT_GROUP_NAME
            else r.getString(R.string.work_kind_client)
        subject.kind == CrmSubjectKind.LEAD -> names.lead.singular
        subject.kind == CrmSubjectKind.EVENT -> r.getString(R.string.work_kind_event)
        subject.kind == CrmSubjectKind.ORGANIZATION -> r.getString(R.string.work_kind_partner)
        else -> r.getString(R.string.work_kind_subject)
    }

    fun standing(r: Resources, subject: CrmSubjectWire, now: Long): String {
        // Pieces are added in a fixed order: countdown (events only), subtitle, open count,
        // overdue count, repository marker; anything missing or zero is skipped, so a bare subject
        // yields "".
        val bits = buildList {
            if (subject.kind == CrmSubjectKind.EVENT) {
                add(eventCountdown(r, subject.eventDate, now))
            }
            subject.subtitle?.takeIf { it.isNotEmpty() }?.let(::add)
            // Null counts are treated as 0, and toInt truncates any value outside the Int range.
            val open = (subject.openTasks ?: 0L).toInt()
            val overdue = (subject.overdueTasks ?: 0L).toInt()
            if (open > 0) add(r.getString(R.string.work_n_open, open))
            if (overdue > 0) add(r.getString(R.string.work_n_overdue, overdue))
            if (subject.hasRepo == true) add(r.getString(R.string.work_github))
        }
        return bits.joinToString(" · ")
    }

    /**
     * Filtering out empty parts avoids a dangling separator: an empty standing gives just the kind
     * label instead of "Client · ".
     */
    fun subjectDetail(r: Resources, names: KindNames, subject: CrmSubjectWire, now: Long): String =
        listOf(subjectKind(r, names, subject), standing(r, subject, now)).filter(String::isNotEmpty).joinToString(" · ")

    /** Title without the project-group prefix for subjects in the envisioning group. */
    fun displayTitle(subject: CrmSubjectWire): String {
        // The prefix includes the trailing space, so a title that is exactly the group name with
        // nothing after it is returned unchanged.
        val prefix = "${SubjectState.PROJECT_GROUP_NAME} "
        return if (
            SubjectState.group(subject.kind.value, subject.title, subject.isInternal) == SubjectGroup.ENVISIONING &&
            subject.title.startsWith(prefix)
        ) {
            subject.title.removePrefix(prefix)
        } else {
            subject.title
        }
    }
}
