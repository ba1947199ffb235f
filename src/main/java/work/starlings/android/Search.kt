package work.starlings.android

import java.text.Normalizer
import java.util.Locale

/**
 * Search: the pure matching and ranking core, the row-verb mapping and the palette's door rows.
 *
 * Text is compared after [normalize]: NFD decomposition, combining marks (`\p{M}`) removed,
 * then lowercased with `Locale.ROOT` so matching does not depend on the device locale.
 */
internal object Search {
    const val SETTINGS_SUBTITLE = "Settings"

    /** Every search kind, in declaration order. */
    val kinds: List<SearchKind> = SearchKind.entries

    /** Kinds whose rows are entity results; only these are remembered in recents. */
    val hitKinds: List<SearchKind> = kinds.filter { it.isHit() }

    /** The palette's doors — destinations, settings pages, verbs — never remembered in recents. */
    val doorKinds: List<SearchKind> = kinds.filter { !it.isHit() }

    /** `"<kind>:<id>"`. */
    fun key(
        kind: SearchKind,
        id: String,
    ): String = "${kind.wire}:$id"

    /** The actions a result addresses a person with. */
    fun personVerbs(kind: SearchKind): List<SearchPersonVerb> =
        when (kind) {
            SearchKind.PERSON -> SearchPersonVerb.entries
            SearchKind.AGENT -> listOf(SearchPersonVerb.MESSAGE)
            else -> emptyList()
        }

    /** The actions offered on a subject of the given kind. */
    fun subjectVerbs(kind: SearchSubjectKind): List<SearchSubjectVerb> =
        when (kind) {
            SearchSubjectKind.PROJECT, SearchSubjectKind.LEAD -> SearchSubjectVerb.entries
            // With no else branch, a new subject kind will not compile until it is given verbs
            // here.
            SearchSubjectKind.EVENT, SearchSubjectKind.ORGANIZATION -> listOf(SearchSubjectVerb.NEW_TASK)
        }

    /**
     * What to offer on a selected row: a subject's own verbs for a subject door, otherwise
     * the person verbs for the row's kind.
     */
    fun rowVerbs(row: SearchRow): List<SearchRowVerb> {
        // Copied to a local so the `is` check below can smart-cast it.
        val door = row.door
        return if (door is SearchDoor.Subject) {
            subjectVerbs(door.subjectKind).map(SearchRowVerb::Subject)
        } else {
            personVerbs(row.kind).map(SearchRowVerb::Person)
        }
    }

    /**
     * `NFD` then drop the marks, so `ř` (r + combining caron) matches `r`, then lowercase
     * with `Locale.ROOT`.
     */
    fun normalize(text: String): String =
        Normalizer
            .normalize(text, Normalizer.Form.NFD)
            .replace(MARKS, "")
            .lowercase(Locale.ROOT)

    /** Splits normalized text on runs of non-letters and non-digits, dropping empty pieces. */
    private fun words(normalized: String): List<String> = NON_WORD.split(normalized).filter { it.isNotEmpty() }

    /** `normalize`, then split into words. */
    fun tokens(query: String): List<String> = words(normalize(query))

    /**
     * How well the row matches: 2 when every token starts a title word, 1 when the weakest
     * token is found elsewhere in the title, 0 when it is found only in the subtitle.
     *
     * `null` is a miss: a token found nowhere rejects the row. No tokens match everything at 2.
     */
    fun tier(
        title: String,
        subtitle: String,
        tokens: List<String>,
    ): Int? {
        // An empty or all-punctuation query keeps every in-scope row at the top tier, so ranking
        // falls back to recency, kind and input order.
        if (tokens.isEmpty()) return 2

        val title = normalize(title)
        val words = words(title)
        val subtitle = normalize(subtitle)

        // The weakest token decides. For tokens "rep" and "q3" on title "Weekly report" with
        // subtitle "Q3", "rep" scores 2 and "q3" scores 0, so the row scores 0.
        var best = 2
        for (token in tokens) {
            val tier =
                when {
                    words.any { it.startsWith(token) } -> 2
                    // This also catches a token inside a word, since tokens never contain
                    // separators.
                    title.contains(token) -> 1
                    // Only the subtitle is checked here, not the title and subtitle joined, so a
                    // token is never matched across the two.
                    subtitle.contains(token) -> 0
                    else -> return null
                }
            best = minOf(best, tier)
        }
        return best
    }

    /** Whether the query matches the title or subtitle at any tier. */
    fun matches(
        query: String,
        title: String,
        subtitle: String,
    ): Boolean = tier(title, subtitle, tokens(query)) != null

    /**
     * Filters `rows` to the kinds in `scope` that match `query`. [Order.LIST] keeps the input
     * order; otherwise rows sort by tier (best first), then recency, then kind, then input order.
     */
    fun run(
        rows: List<SearchRow>,
        query: String,
        scope: List<SearchKind>,
        order: Order,
        recents: List<String> = emptyList(),
    ): List<SearchRow> {
        val scope = scope.toSet()
        val tokens = tokens(query)

        /** A row that survived the gate, with its tier and original position for sorting. */
        data class Match(
            val row: SearchRow,
            val tier: Int,
            val index: Int,
        )

        val matches =
            rows.mapIndexedNotNull { index, row ->
                if (row.kind !in scope) return@mapIndexedNotNull null
                val tier = tier(row.title, row.subtitle, tokens) ?: return@mapIndexedNotNull null
                Match(row, tier, index)
            }

        // List order skips the sort, so `recents` has no effect here.
        if (order == Order.LIST) return matches.map(Match::row)

        // Position in the recents list; `putIfAbsent` keeps the first occurrence.
        val recency = mutableMapOf<String, Int>()
        for ((index, key) in recents.withIndex()) recency.putIfAbsent(key, index)

        // Only hits use recency, so a door key that sits in `recents` never lifts a door row. Rows
        // absent from `recents` sort after remembered ones.
        fun recentRank(row: SearchRow): Int = if (row.kind.isHit()) recency[row.key] ?: Int.MAX_VALUE else Int.MAX_VALUE

        return matches
            .sortedWith(
                compareByDescending<Match> { it.tier }
                    .thenBy { recentRank(it.row) }
                    .thenBy { it.row.kind.ordinal }
                    .thenBy { it.index },
            ).map(Match::row)
    }

    /**
     * Moves a hit row's key to the front of `recents`, keeping at most `limit` keys.
     * Rows that are not hits leave `recents` unchanged.
     */
    fun remember(
        recents: List<String>,
        row: SearchRow,
        limit: Int = 20,
    ): List<String> {
        if (!row.kind.isHit()) return recents
        val key = row.key
        // Drops any older copy before prepending. For [a, b, c], remembering b gives [b, a, c].
        // The oldest keys fall off past `limit`, and a negative limit throws.
        return (listOf(key) + recents.filterNot { it == key }).take(limit)
    }

    // --- Doors ----------------------------------------------------------------

    /** Destination rows, then settings pages, then verbs; the new-document verb only when docs are available. */
    fun doorRows(
        destinations: List<SearchDestination> = SearchDestination.entries,
        settingsPages: List<SearchSettingsPage> = SearchSettingsPage.entries,
        verbs: List<SearchVerb> = SearchVerb.entries,
        hasDocs: Boolean = true,
    ): List<SearchRow> =
        destinations.map { SearchRow(SearchKind.DESTINATION, it.wire, it.title, "", SearchDoor.Destination(it)) } +
            settingsPages.map {
                // The "Settings" subtitle lets a query for "settings" find every settings page at
                // tier 0.
                SearchRow(
                    SearchKind.SETTINGS,
                    it.wire,
                    it.title,
                    "Settings",
                    SearchDoor.Settings(it),
                )
            } +
            verbs
                .filter { it != SearchVerb.NEW_DOCUMENT || hasDocs }
                .map { SearchRow(SearchKind.VERB, it.wire, it.title, "", SearchDoor.Verb(it)) }

    /** Result order. Wire values are `"list"` and `"rank"`. */
    enum class Order(
        val wire: String,
    ) {
        LIST("list"),
        RANK("rank"),
        ;

        companion object {
            /**
             * Matching is exact and case-sensitive, and an unknown value gives null.
             */
            fun read(wire: String): Order? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** A named set of kinds to search. */
    enum class Scope(
        val wire: String,
        val kinds: List<SearchKind>,
    ) {
        /**
         * Includes the door kinds, so destinations, settings and verbs appear alongside hits.
         */
        PALETTE("palette", SearchKind.entries),
        WORK(
            "work",
            listOf(
                SearchKind.SUBJECT,
                SearchKind.CONTACT,
                SearchKind.TASK,
                SearchKind.ISSUE,
                SearchKind.GOAL,
                SearchKind.DECISION,
                SearchKind.MILESTONE,
                SearchKind.CALL,
                SearchKind.CORE,
                SearchKind.DOCUMENT,
            ),
        ),
        TEAM("team", listOf(SearchKind.PERSON, SearchKind.AGENT, SearchKind.THREAD)),
        CALENDAR("calendar", listOf(SearchKind.EVENT)),
        /**
         * DOCUMENT is in both WORK and DOCS.
         */
        DOCS("docs", listOf(SearchKind.DOCUMENT, SearchKind.FOLDER)),
        ;

        companion object {
            fun read(wire: String): Scope? = entries.firstOrNull { it.wire == wire }
        }
    }

    /**
     * `\p{M}` must run after NFD, because precomposed letters carry no separate mark to strip.
     */
    private val MARKS = Regex("\\p{M}+")
    /**
     * Anything other than a letter or digit separates words, so "e-mail" becomes "e" and "mail".
     */
    private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")
}
