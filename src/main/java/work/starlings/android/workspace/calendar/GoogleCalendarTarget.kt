/*
 * Selects which calendar connect runs and supplies its fallback failure message.
 */
package work.starlings.android.workspace.calendar

enum class GoogleCalendarTarget {
    OWN,
    ACCOUNT;

    val failure: String
        get() =
            when (this) {
                OWN -> "Couldn’t connect Google Calendar"
                ACCOUNT -> "Couldn’t add that Google account"
            }
}
