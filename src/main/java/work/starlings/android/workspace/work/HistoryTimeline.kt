/*
 * Merges interactions that pass the filter with thread events, which are added only under ALL,
 * then sorts everything newest first and groups it into day buckets relative to a given today and
 * zone. Each entry's time is re-derived on every read, through date for interactions and sentAt
 * for events.
 */
package work.starlings.android.workspace.work

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import work.starlings.contracts.CrmInteraction
import work.starlings.contracts.ThreadMessageWire

object HistoryTimeline {
    /**
     * Trims occurredAt, falling back to createdAt, and parses the first non-blank one with
     * TaskDates.parse; it returns null when both are blank or missing.
     */
    fun date(interaction: CrmInteraction): Long? = listOf(
        interaction.occurredAt,
        interaction.createdAt,
    ).map { it?.trim().orEmpty() }.firstOrNull { it.isNotEmpty() }?.let(TaskDates::parse)

    /**
     * Undated entries sort as Long.MIN_VALUE and so come last; groupBy keeps first-seen order, so
     * groups follow the sorted sequence and Undated ends the list.
     */
    fun groups(
        interactions: List<CrmInteraction>,
        events: List<ThreadMessageWire>,
        filter: InteractionFilter,
        today: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Group> = buildList {
        addAll(interactions.filter(filter::matches).map(Entry::Interaction))
        // Olaylar yalnız "Tümü" görünümünde tarihçeye karışır.
        if (filter == InteractionFilter.ALL) addAll(events.map(Entry::Event))
    }.sortedByDescending { it.at ?: Long.MIN_VALUE }
        .groupBy { day(it.at, today, zone) }
        .map { (key, value) -> Group(key, value) }

    private fun day(at: Long?, today: LocalDate, zone: ZoneId): Day {
        if (at == null) return Day.Undated
        val date = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        if (date == today) return Day.Today
        if (date == today.minusDays(1)) return Day.Yesterday
        // Midnight of that date in the zone, as epoch millis.
        val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
        return Day.On(date, start)
    }

    sealed interface Entry {
        val id: String
        val at: Long?

        data class Interaction(val interaction: CrmInteraction) : Entry {
            override val id: String get() = interaction.id
            override val at: Long? get() = HistoryTimeline.date(interaction)
        }

        data class Event(val message: ThreadMessageWire) : Entry {
            override val id: String get() = message.id
            override val at: Long? get() = message.sentAt
        }
    }

    data class Group(
        val day: Day,
        val rows: List<Entry>,
    )

    sealed interface Day {
        data object Today : Day
        data object Yesterday : Day
        data class On(val date: LocalDate, val at: Long) : Day
        data object Undated : Day
    }
}
