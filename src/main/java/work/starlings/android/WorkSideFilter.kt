/*
 * Side filter choices, each pairing a lowercase wire value with a display title.
 */
package work.starlings.android

enum class WorkSideFilter(val wire: String, val title: String) {
    ANY("any", "Any side"),
    TEAM("team", "Team"),
    CLIENT("client", "Client"),
    UNASSIGNED("unassigned", "Unassigned"),
}
