package work.starlings.android

import kotlin.math.abs

/** The home screen's modules, in their default order. */
object HomeLayout {
    /** How many recently opened items Quick access takes. */
    const val MAX_RECENT_ROWS = 8

    /** Id of the Quick access module. */
    const val RECENT = "recent"

    val modules: List<HomeModule> = listOf(
        HomeModule(
            "messages", "Inbox",
            detail = "What is new: unread conversations, decisions, requests and invitations",
            enabledByDefault = true, rows = 3, canHide = true, showsEmpty = false,
        ),
        HomeModule(
            "work", "Work", detail = "Everything assigned to you",
            enabledByDefault = true, rows = 5, canHide = true, showsEmpty = false,
        ),
        HomeModule(
            "commercial", "Commercial", detail = "Offers, sales, pipeline, and new licenses",
            enabledByDefault = true, rows = null, canHide = true, showsEmpty = false,
        ),
        HomeModule(
            "notes", "Quick Notes", detail = "Capture now, file later",
            enabledByDefault = true, rows = null, canHide = true, showsEmpty = true,
        ),
        HomeModule(
            "agenda", "Upcoming", detail = "What is next, and the rest of today",
            enabledByDefault = true, rows = null, canHide = true, showsEmpty = true,
        ),
        HomeModule(
            "events", "Events", detail = "Upcoming events",
            enabledByDefault = true, rows = 3, canHide = true, showsEmpty = false,
        ),
        HomeModule(
            "room", "Your room", detail = "Start, join, and share the room",
            enabledByDefault = true, rows = null, canHide = false, showsEmpty = true,
        ),
        HomeModule(
            RECENT, "Quick access", detail = "Starred and recently opened items",
            enabledByDefault = true, rows = null, canHide = true, showsEmpty = false,
        ),
    )

    /** The work modules a home module needs at least one of. A module not listed here
     * needs none. Read by [offered]. */
    val workModules: Map<String, List<String>> = mapOf(
        "events" to listOf("events"),
        "commercial" to listOf("offers", "licenses"),
    )

    /**
     * Throws IllegalStateException for an id that is not in modules.
     */
    fun definition(id: String): HomeModule = checkNotNull(byId[id]) {
        "home-layout: no module $id"
    }

    /** Whether a module is drawn: when it has content, or when it is drawn even empty. */
    fun draws(id: String, hasContent: Boolean): Boolean = hasContent || definition(id).showsEmpty

    /** This user's modules: stored entries in their order, unknown identifiers dropped,
     * and modules missing from the stored layout added with their defaults. The old
     * `starred` id is read as `recent`. */
    fun resolve(stored: List<HomeModuleSetting>?): List<HomeModuleSetting> {
        // Maps each taken id to the raw id that first claimed it, so a repeated "recent" is
        // dropped while a "starred" merges with it.
        val firstSource = mutableMapOf<String, String>()
        val result = mutableListOf<HomeModuleSetting>()
        for (entry in stored.orEmpty()) {
            // "starred" is not a module id, so it is mapped to recent before the byId check would
            // drop it.
            val id = if (entry.id == "starred") RECENT
                else entry.id.takeIf { byId[it] != null } ?: continue
            val index = result.indexOfFirst { it.id == id }
            if (index >= 0) {
                // A later entry for an id already taken is dropped, except that recent
                // and starred merge into one: shown wins over hidden. The raw id decides,
                // so only entries from different sources merge.
                if (id == RECENT && firstSource[id] != entry.id) {
                    // Enabled is never turned off here, so one shown entry is enough to show Quick
                    // access.
                    result[index] = result[index].copy(enabled = result[index].enabled || entry.enabled)
                }
            } else {
                firstSource[id] = entry.id

                // A module that cannot be hidden is always enabled.
                result += HomeModuleSetting(
                    id,
                    if (definition(id).canHide) entry.enabled else true,
                )
            }
        }
        // Insert each missing module after its nearest earlier neighbour that is present,
        // or first when there is none.
        for ((definitionIndex, definition) in modules.withIndex()) {
            if (result.any { it.id == definition.id }) continue
            // Walks back through the default order. With stored [work, agenda], messages has no
            // earlier neighbour and goes first, and commercial goes after work.
            val earlier = (definitionIndex - 1 downTo 0).firstNotNullOfOrNull { i -> result.indexOfFirst { it.id == modules[i].id }.takeIf { it >= 0 } }
            // Defaults are inserted in default order, so a run of missing modules keeps that
            // order.
            result.add(if (earlier != null) earlier + 1 else 0, HomeModuleSetting(definition.id, definition.enabledByDefault))
        }
        // Recent always goes last.
        val recent = result.indexOfFirst { it.id == RECENT }
        if (recent >= 0 && recent != result.lastIndex) {
            // Removing first and appending keeps the other modules in their relative order.
            result.add(result.removeAt(recent))
        }
        return result
    }

    /** The layout entries the board offers. With `workModules` `null` that is all of
     * them; otherwise a module listed in [HomeLayout.workModules] is kept only when at
     * least one of the work modules it needs is in `workModules`. The saved layout
     * itself is untouched. */
    fun offered(layout: List<HomeModuleSetting>, workModules: List<String>?): List<HomeModuleSetting> {
        if (workModules == null) return layout
        return layout.filter { setting ->
            val needs = this.workModules[setting.id] ?: return@filter true
            needs.any { it in workModules }
        }
    }

    /** The ids of the enabled modules the board offers. Until `known`, no work modules
     * are assumed, so modules that need one are left out. */
    fun visible(layout: List<HomeModuleSetting>, workModules: List<String>?, known: Boolean = true): List<String> {
        // An empty list, unlike null, drops every module listed in workModules.
        val settings = offered(layout, if (known) workModules else emptyList())
        return settings.filter { it.enabled }.map { it.id }
    }

    /** Swap one module with its neighbour among the offered modules, applied to the full
     * layout. Recent can neither be moved nor be swapped with. */
    fun move(layout: List<HomeModuleSetting>, id: String, up: Boolean, workModules: List<String>?): List<HomeModuleSetting> {
        val offered = offered(layout, workModules)
        val from = offered.indexOfFirst { it.id == id }
        val to = if (up) from - 1 else from + 1
        // Positions are compared among offered modules only, so modules the board does not offer
        // are skipped over.
        if (from < 0 || id == RECENT || to !in offered.indices || offered[to].id == RECENT) return layout
        val a = layout.indexOfFirst { it.id == id }
        val b = layout.indexOfFirst { it.id == offered[to].id }
        if (a < 0 || b < 0) return layout
        return layout.toMutableList().also {
            // Only the two entries trade places. Modules between them in the full layout keep
            // their positions.
            it[a] = layout[b]
            it[b] = layout[a]
        }
    }

    /** Starred items first, then up to [MAX_RECENT_ROWS] recently opened ones, each key
     * shown once. */
    fun <R> mergeRecent(recent: List<R>, starred: List<R>, key: (R) -> String): List<R> {
        val seen = mutableSetOf<String>()
        // The limit applies to recent items only. Starred items come first, so a key in both lists
        // appears once, in the starred position.
        return (starred + recent.take(MAX_RECENT_ROWS)).filter { seen.add(key(it)) }
    }

    /** Pinned rows in their given order, then the rest, latest `at` first. */
    fun <R> orderInbox(rows: List<R>, pinned: (R) -> Boolean, at: (R) -> Double): List<R> {
        val (pinnedRows, rest) = rows.partition(pinned)
        // Partition keeps the given order of pinned rows. The sort is stable, so rows with equal
        // at keep their relative order.
        return pinnedRows + rest.sortedByDescending(at)
    }

    /** Assign modules to two columns, tallest first, each into the currently shorter
     * column. Modules without a positive height get the column the next one would. */
    fun packColumns(modules: List<String>, heights: Map<String, Double>, gap: Double): Map<String, Boolean> {
        val assignment = mutableMapOf<String, Boolean>()
        var left = 0.0
        var right = 0.0
        // Only modules with a positive height get past the filter, so getValue cannot miss here.
        for (module in modules.filter { (heights[it] ?: 0.0) > 0.0 }.sortedByDescending { heights.getValue(it) }) {
            // Ties go right, so the first and tallest module lands there. With heights 5, 3 and 2
            // and gap 1, 5 goes right (6), 3 goes left (4) and 2 goes left (7).
            val toLeft = left < right
            assignment[module] = toLeft
            if (toLeft) {
                left += heights.getValue(module) + gap
            } else {
                right += heights.getValue(module) + gap
            }
        }
        for (module in modules) {
            // Runs after packing, so every skipped module gets the same column from the final
            // totals. An existing assignment is never replaced.
            assignment.putIfAbsent(module, left < right)
        }
        return assignment
    }

    /** Whether an assignment leaves the columns lopsided: a module with a height has no
     * column, or moving one module off the taller column would reduce the difference. */
    fun columnsLopsided(
        modules: List<String>,
        heights: Map<String, Double>,
        assignment: Map<String, Boolean>,
        gap: Double,
    ): Boolean {
        var left = 0.0
        var right = 0.0
        val leftHeights = mutableListOf<Double>()
        val rightHeights = mutableListOf<Double>()
        for (module in modules) {
            val height = heights[module] ?: 0.0
            if (height <= 0.0) continue
            // A module with a positive height but no entry makes the result lopsided at once.
            if (assignment[module] ?: return true) {
                right += height + gap
                rightHeights += height
            } else {
                left += height + gap
                leftHeights += height
            }
        }
        val imbalance = abs(left - right)
        // Moving a module to the other column changes the difference by twice its height
        // plus gap; when that is no more than the imbalance, the move would even things out.
        val movable = if (left < right) rightHeights else leftHeights
        // With left 10 and right 2 the imbalance is 8. A module of height 3 with gap 1 gives 2 * 4
        // = 8, which is within 8, so the result is lopsided.
        return movable.any { 2 * (it + gap) <= imbalance }
    }

    /**
     * Keep this below modules: object properties initialize in order, so placed above it would
     * read modules before it is set.
     */
    private val byId = modules.associateBy { it.id }

    /**
     * Also built from modules, so it must stay below that list.
     */
    val defaults: List<HomeModuleSetting> = modules.map { HomeModuleSetting(it.id, it.enabledByDefault) }
}
