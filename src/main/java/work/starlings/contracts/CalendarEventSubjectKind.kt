package work.starlings.contracts

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * What kind of subject a calendar event points at, wire form.
 *
 * Wire-open: values outside [known] are kept as they arrive. `partner` is read
 * as an alias for `organization`.
 */
@Serializable(with = CalendarEventSubjectKind.Serializer::class)
@JvmInline
value class CalendarEventSubjectKind(
    val value: String,
) {
    override fun toString(): String = value

    companion object {
        val PROJECT = CalendarEventSubjectKind("project")
        val LEAD = CalendarEventSubjectKind("lead")
        val ORGANIZATION = CalendarEventSubjectKind("organization")

        val known =
            listOf(
                PROJECT,
                LEAD,
                ORGANIZATION,
            )

        val readAliases = mapOf("partner" to "organization")

        /**
         * Aliases are resolved here, so "partner" becomes ORGANIZATION and compares equal to it;
         * any other unknown string is kept as is rather than rejected.
         */
        fun of(raw: String): CalendarEventSubjectKind = CalendarEventSubjectKind(readAliases[raw] ?: raw)
    }

    /**
     * Encoding writes value, so an aliased input is written back as "organization".
     */
    object Serializer :
        WireOpenEnumSerializer<CalendarEventSubjectKind>(
            "work.starlings.contracts.CalendarEventSubjectKind",
            { of(it) },
            { it.value },
        )
}
