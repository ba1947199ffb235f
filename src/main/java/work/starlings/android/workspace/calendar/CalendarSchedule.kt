package work.starlings.android.workspace.calendar

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import work.starlings.android.CalendarValues
import work.starlings.android.CalendarValues.ScheduleZone

/**
 * Scheduling helpers: zone matching and preselection, meeting lengths, the day
 * strip and the guest list.
 */
object CalendarSchedule {
    /** Offered meeting lengths in minutes: 30, 45, 1h, 1.5h. */
    val durations = listOf(30, 45, 60, 90)

    /** Most guests a meeting may list. */
    const val MAX_GUESTS = 50

    /** Zone identifiers that denote a server zone without being one, mapped to that zone's id. */
    private val aliases: Map<String, String> =
        mapOf(
            "US/Eastern" to "newYork",
            "America/Toronto" to "newYork",
            "America/Montreal" to "newYork",
            "Brazil/East" to "saoPaulo",
            "America/Argentina/Buenos_Aires" to "saoPaulo",
            "Europe/Dublin" to "london",
            "GB" to "london",
            "Europe/Brussels" to "amsterdam",
            "Europe/Berlin" to "amsterdam",
            "Europe/Paris" to "amsterdam",
            "Asia/Kuwait" to "riyadh",
            "Asia/Qatar" to "riyadh",
            "Asia/Bahrain" to "riyadh",
            "Asia/Muscat" to "dubai",
            "Asia/Abu_Dhabi" to "dubai",
            "US/Pacific" to "losAngeles",
            "America/Vancouver" to "losAngeles",
            "America/Tijuana" to "losAngeles",
            "Asia/Calcutta" to "mumbai",
            "Asia/Colombo" to "mumbai",
            "Japan" to "tokyo",
            "Asia/Seoul" to "tokyo",
        )

    /**
     * The server zone for a system zone identifier: an exact match, else an alias,
     * else the first zone with the same current offset, or null.
     */
    fun matchingSystem(zoneId: String, now: Instant = Instant.now()): ScheduleZone? {
        val zones = CalendarValues.scheduleTimeZones
        zones.firstOrNull { it.zone == zoneId }?.let { return it }
        // An aliased identifier never falls through to the offset match: if the alias target is
        // not listed, the result is null.
        aliases[zoneId]?.let { id -> return zones.firstOrNull { it.id == id } }
        // Unknown or malformed identifiers match nothing.
        val offset = runCatching { ZoneId.of(zoneId).rules.getOffset(now) }.getOrNull() ?: return null
        // Offsets are compared at now, so zones that share an offset only outside daylight saving
        // match in one season and not the other; the earliest listed zone wins.
        return zones.firstOrNull { ZoneId.of(it.zone).rules.getOffset(now) == offset }
    }

    /** The zones named in [shortlist], when it names any offered ones; otherwise the full list. */
    fun offered(shortlist: List<String>?): List<ScheduleZone> {
        val zones = CalendarValues.scheduleTimeZones
        if (shortlist == null) return zones
        // An empty shortlist, or one naming no offered id, yields the full list rather than
        // nothing.
        return zones.filter { it.id in shortlist }.ifEmpty { zones }
    }

    /** The preselected zone: own choice, else the system zone's match, else the default, else the first offered. */
    fun preferred(
        stored: String?,
        systemZone: String,
        now: Instant = Instant.now(),
        offered: List<ScheduleZone> = CalendarValues.scheduleTimeZones,
    ): ScheduleZone =
        stored?.let { id -> offered.firstOrNull { it.id == id } }
            ?: matchingSystem(systemZone, now)?.takeIf { it in offered }
            ?: offered.firstOrNull { it.id == "amsterdam" } ?: offered.first()

    /** The next quarter-hour strictly after [ms]. */
    fun nextQuarterHour(ms: Long): Long {
        val quarter = 15 * 60_000L
        // Integer division floors non-negative times to the quarter, then adds one, so 0 gives
        // 900000 and an exact boundary, 900000, moves on to 1800000.
        return (ms / quarter) * quarter + quarter
    }

    /** The strip's day cells: 30 weekdays, or 42 days when weekends are shown. */
    fun stripDays(today: LocalDate, showWeekends: Boolean): List<LocalDate> {
        // 50 days covers both cases: 42 for the weekend view, and at most 43 to collect 30
        // weekdays when today is a Saturday.
        val upcoming = (0 until 50).map { today.plusDays(it.toLong()) }
        return (if (showWeekends) upcoming else upcoming.filterNot {
            it.dayOfWeek == DayOfWeek.SATURDAY || it.dayOfWeek == DayOfWeek.SUNDAY
        }).take(if (showWeekends) 42 else 30)
    }

    /**
     * List a typed address as a pending guest: trimmed, lowercased, accepted only
     * when it looks like a mail address, unseen, and within [MAX_GUESTS]. Returns
     * the list unchanged otherwise.
     */
    fun addGuest(guests: List<String>, typed: String): List<String> {
        // Lowercasing makes the duplicate check case-insensitive.
        val mail = typed.trim().lowercase()
        // Only an '@' is required. Once the list holds MAX_GUESTS, further addresses are dropped
        // silently.
        if (!mail.contains('@') || mail in guests || guests.size >= MAX_GUESTS) return guests
        return guests + mail
    }

}
