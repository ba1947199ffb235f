/*
 * Formats moments in time as text. The Instant overloads convert to a ZonedDateTime in the given
 * zone and then delegate, so all output comes from the two zoned functions.
 */
package work.starlings.android

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Formátovanie času a dátumu. */
object StarlingsClock {

    /** Čas vo formáte HH:mm. */
    fun time(at: ZonedDateTime, locale: Locale = Locale.getDefault()): String =
        DateTimeFormatter.ofPattern("HH:mm", locale).format(at)

    /**
     * The zone is applied before formatting, so the same instant can read differently in different
     * zones.
     */
    fun time(at: Instant, zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String =
        time(at.atZone(zone), locale)

    /** Stredne dlhý lokalizovaný dátum, za ním čas HH:mm. */
    fun dateTime(at: ZonedDateTime, locale: Locale = Locale.getDefault()): String {
        // The date style follows the locale, while the time keeps the fixed 24-hour pattern.
        val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(at)
        return "$date, ${time(at, locale)}"
    }

    fun dateTime(at: Instant, zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String =
        dateTime(at.atZone(zone), locale)
}
