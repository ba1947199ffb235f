package work.starlings.android.workspace.settings

/**
 * The settings tree's navigation model — pure and pinned: a grouped list with a pushed page
 * per row.
 */
object SettingsPages {
    /** The grouped entry list's sections, in draw order. */
    enum class Group(val id: String) {
        ACCOUNT("account"),
        PREFERENCES("preferences"),
        SECURITY("security"),
        SYSTEM("system"),
    }

    /** One pushed page. [id] is its route segment. */
    enum class Page(val id: String, val group: Group) {
        ACCOUNT("account", Group.ACCOUNT),
        HOME("home", Group.PREFERENCES),
        WORK("work", Group.PREFERENCES),
        CALENDAR("calendar", Group.PREFERENCES),
        ROOM("room", Group.PREFERENCES),
        NOTIFICATIONS("notifications", Group.PREFERENCES),
        CALLS("calls", Group.PREFERENCES),
        APPEARANCE("appearance", Group.PREFERENCES),
        APP_LOCK("appLock", Group.SECURITY),
        ABOUT("about", Group.SYSTEM),
        ;
    }

    /**
     * The rendered groups: empty groups are dropped as whole groups, and appearance is only
     * listed when the language choice is available.
     */
    fun groups(languageAvailable: Boolean): List<Pair<Group, List<Page>>> {
        val enabledPages = Page.entries.filter { it != Page.APPEARANCE || languageAvailable }
        return Group.entries
            .map { group -> group to enabledPages.filter { it.group == group } }
            .filter { (_, pages) -> pages.isNotEmpty() }
    }

    fun page(id: String?): Page? = Page.entries.firstOrNull { it.id == id }
}
