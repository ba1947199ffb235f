/*
 * Formats raw contact fields for display, turning underscored names into capitalized phrases and
 * birthday parts into locale-formatted dates.
 */
package work.starlings.android.workspace.work

import android.text.format.DateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object ContactFieldText {
    /**
     * For example, "home_phone" becomes "Home phone", and input that is blank after trimming comes
     * back unchanged.
     */
    fun characteristic(name: String): String = name.replace('_', ' ').trim().takeIf(String::isNotEmpty)?.let { value ->
        value.first().uppercase() + value.drop(1)
    } ?: name

    fun birthday(month: Int?, day: Int?, year: Int?, locale: Locale = Locale.getDefault()): String? {
        // A null month or day fails these range checks, so the !! below cannot throw.
        if (month !in 1..12 || day !in 1..31) return null
        // The default year 2000 is a leap year, so Feb 29 is accepted, while dates such as April
        // 31 yield null.
        val date = runCatching { LocalDate.of(year ?: 2000, month!!, day!!) }.getOrNull() ?: return null
        val pattern = DateFormat.getBestDateTimePattern(locale, if (year == null) "dMMMM" else "dMMMMy")
        return DateTimeFormatter.ofPattern(pattern, locale).format(date)
    }
}
