/*
 * Wraps a meeting-platform string in an inline value class, so any raw string can be held, not
 * only the named constants. The serializer gets `of` as its wrap function and `value` as its
 * unwrap function.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

/**
 * Open-string meeting-platform enum.
 *
 * `STARLINGS` is the on-wire value `"starlings"`. The legacy raw value
 * `"envisioning"` is accepted on decode and read as `"starlings"`.
 */
@Serializable(with = CalendarMeetingPlatform.Serializer::class)
@JvmInline
value class CalendarMeetingPlatform(val value: String) {

    /**
     * Returns the bare wire string, so templates and logs show e.g. `google_meet`.
     */
    override fun toString(): String = value

    companion object {
        val STARLINGS: CalendarMeetingPlatform = CalendarMeetingPlatform("starlings")
        val GOOGLE_MEET: CalendarMeetingPlatform = CalendarMeetingPlatform("google_meet")
        val ZOOM: CalendarMeetingPlatform = CalendarMeetingPlatform("zoom")
        val TEAMS: CalendarMeetingPlatform = CalendarMeetingPlatform("teams")
        val WEBEX: CalendarMeetingPlatform = CalendarMeetingPlatform("webex")
        val OTHER: CalendarMeetingPlatform = CalendarMeetingPlatform("other")
        val NONE: CalendarMeetingPlatform = CalendarMeetingPlatform("none")

        val known: List<CalendarMeetingPlatform> = listOf(
            STARLINGS,
            GOOGLE_MEET,
            ZOOM,
            TEAMS,
            WEBEX,
            OTHER,
            NONE,
        )

        val readAliases: Map<String, String> = mapOf(
            "envisioning" to "starlings",
        )

        /**
         * Looks up `raw` in `readAliases` and falls back to `raw` itself, so "envisioning" becomes
         * "starlings" while "foo" is kept as is.
         */
        fun of(raw: String): CalendarMeetingPlatform = CalendarMeetingPlatform(readAliases[raw] ?: raw)
    }

    /**
     * Because wrap goes through `of`, aliases are rewritten on the way in, and unwrap writes out
     * only the stored value.
     */
    object Serializer : WireOpenEnumSerializer<CalendarMeetingPlatform>(
        serialName = "work.starlings.contracts.CalendarMeetingPlatform",
        wrap = { of(it) },
        unwrap = { it.value },
    )
}
