package work.starlings.android.workspace.calendar

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import work.starlings.android.CalendarPeople
import work.starlings.contracts.CalendarQuickAddDraftWire

/**
 * Form prefill resolved from a quick-add draft: ISO timestamps become epoch millis,
 * an all-day end (exclusive) becomes an inclusive last day, and a draft without an end
 * still gets the default duration.
 */
data class QuickAddPrefill(
    val title: String,
    val start: Long?,
    val end: Long?,
    val allDay: Boolean,
    val location: String?,
    val invitees: List<String>,
    val names: List<String> = emptyList(),
    val confidence: Double,
    val fromModel: Boolean
) {
    /** Note shown under the prefilled form. */
    val note: Note
        get() = when {
            // Checked first, so a model draft always shows MODEL whatever its confidence.
            fromModel -> Note.MODEL
            confidence == 0.0 -> Note.NO_DATE // no date found
            // Any confidence above zero but below one counts as DAY_ONLY.
            confidence < 1.0 -> Note.DAY_ONLY // day but no time
            else -> Note.FILLED // all resolved
        }

    enum class Note { MODEL, NO_DATE, DAY_ONLY, FILLED }

    companion object {
        /**
         * Event-wall instant with no UTC designator: a full date-time, else a bare day anchored
         * to 00:00 in the zone; anything unparseable falls through as null.
         */
        fun wall(value: String, zone: ZoneId): Long? = runCatching {
            // Tried first because a bare day fails this parse. A value with an offset or "Z" fails
            // both parses and yields null.
            LocalDateTime.parse(value).atZone(zone).toInstant().toEpochMilli()
        }.getOrElse {
            runCatching { LocalDate.parse(value).atStartOfDay(zone).toInstant().toEpochMilli() }.getOrNull()
        }

        fun of(
            draft: CalendarQuickAddDraftWire,
            fromModel: Boolean,
            zone: ZoneId,
            defaultDurationMinutes: Int
        ): QuickAddPrefill {
            val start = draft.start?.let { wall(it, zone) }
            // A missing end and an unparseable end both become start plus the default duration.
            // Both stay null when there is no start.
            val end = draft.end?.let { value ->
                val parsed = if (draft.allDay) {
                    // Exclusive end day → inclusive last day.
                    runCatching { LocalDate.parse(value).minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() }.getOrNull()
                } else {
                    wall(value, zone)
                }
                // An end before the start is clamped to the start.
                if (parsed != null) {
                    if (start != null && parsed < start) start else parsed
                } else {
                    // Long arithmetic keeps large durations from overflowing Int. For example, 90
                    // minutes adds 5,400,000 ms.
                    start?.plus(defaultDurationMinutes * 60_000L)
                }
            } ?: start?.plus(defaultDurationMinutes * 60_000L)

            // Split emails from fragments: emails become attendees; the remaining
            // non-blank fragments are kept separately as names.
            val invitees = draft.invitees.flatMap { CalendarPeople.emailCandidates(it) }.distinct()
            // A fragment holding any email goes only to invitees. Names are trimmed but not
            // deduplicated.
            val names = draft.invitees.filter { CalendarPeople.emailCandidates(it).isEmpty() }
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            return QuickAddPrefill(
                title = draft.title,
                start = start,
                end = end,
                allDay = draft.allDay,
                location = draft.location?.trim()?.takeIf { it.isNotEmpty() },
                invitees = invitees,
                names = names,
                confidence = draft.confidence,
                fromModel = fromModel
            )
        }

        val WALL: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss")
    }
}
