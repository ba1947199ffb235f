/*
 * Looks up the name for a stored country value, or null when none matches.
 */
package work.starlings.android.core

object CoreCountries {
    fun name(stored: String): String? = CoreFields.country(stored)?.name
}
