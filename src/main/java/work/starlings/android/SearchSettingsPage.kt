/*
 * Names the settings pages a settings door can open, each with the wire string that read maps back
 * to it.
 */
package work.starlings.android

/**
 * A settings page a door can open.
 */
enum class SearchSettingsPage(val wire: String, val title: String) {
    ACCOUNT("account", "Account"),
    HOME("home", "Home"),
    WORK("work", "Work"),
    CALENDAR("calendar", "Calendar"),
    APPEARANCE("appearance", "Appearance"),
    ABOUT("about", "About");

    companion object {
        /**
         * Null for a wire string no page has, which makes SearchDoor.parse refuse the door.
         */
        fun read(wire: String): SearchSettingsPage? =
            entries.firstOrNull { it.wire == wire }
    }
}
