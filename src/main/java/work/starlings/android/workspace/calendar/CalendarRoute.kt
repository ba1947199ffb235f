package work.starlings.android.workspace.calendar

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate

/**
 * A calendar destination parsed from an opener route.
 *
 * Two shapes are accepted: `calendar/event/{eventId}` opens a single event, and `calendar` opens the
 * calendar itself. Both may carry a `day` query parameter.
 *
 * Everything after a `#` is ignored.
 */
data class CalendarRoute(
    /** The event id, or `null` for the calendar itself. */
    val eventId: String?,
    /** Day to show, or `null` when the route carries none. */
    val day: LocalDate?,
) {
    /** The event id after its last `:` qualifier, or `null` if that part is empty. */
    val rawEventId: String?
        get() = eventId?.substringAfterLast(':')?.takeIf { it.isNotEmpty() }

    companion object {
        /** Longest event id accepted from a route. */
        private const val MAX_ID_LENGTH = 512

        fun parse(route: String): CalendarRoute? {
            // The fragment is dropped before reading anything.
            val trimmed = route.substringBefore('#')
            val path = trimmed.substringBefore('?')
            val day =
                trimmed.substringAfter('?', "").split('&')
                    .map { it.split('=', limit = 2) }
                    .firstOrNull { it.size == 2 && it[0] == "day" }
                    ?.let { value -> runCatching { LocalDate.parse(decode(value[1])) }.getOrNull() }
            val parts = path.trim('/').split('/').filter { it.isNotEmpty() }
            if (parts == listOf("calendar")) return CalendarRoute(null, day)
            if (parts.size != 3 || parts[0] != "calendar" || parts[1] != "event") return null
            val id = decode(parts[2]) ?: return null
            // Reject empty, overlong or control-character ids.
            if (id.isEmpty() || id.length > MAX_ID_LENGTH || id.any { it.isISOControl() }) return null
            return CalendarRoute(id, day)
        }

        /** URL-decodes a route part; `null` if an escape is malformed. */
        private fun decode(raw: String): String? = runCatching { URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8) }
            .getOrNull()
    }
}
