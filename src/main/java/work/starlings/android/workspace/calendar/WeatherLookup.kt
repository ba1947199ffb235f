package work.starlings.android.workspace.calendar

/**
 * A place search result. A failed request comes back as [Unreachable], not as an empty
 * list of matches.
 */
internal sealed interface WeatherLookup {
    /** Places matching the query; an empty query gives an empty list. */
    data class Matches(val places: List<WeatherPlace>) : WeatherLookup

    /** The request failed or its response could not be read. Never "no matches". */
    data class Unreachable(val reason: String) : WeatherLookup
}
