package work.starlings.android.workspace.search

import work.starlings.android.Search
import work.starlings.android.SearchDestination
import work.starlings.android.SearchDoor
import work.starlings.android.SearchKind
import work.starlings.android.SearchPersonVerb
import work.starlings.android.SearchRow
import work.starlings.android.SearchRowVerb
import work.starlings.android.SearchSubjectVerb
import work.starlings.android.SearchVerb
import work.starlings.android.workspace.MemberSurface
import work.starlings.android.workspace.home.HomeLinks
import work.starlings.android.workspace.work.WorkRoute
import work.starlings.contracts.CrmSubjectKind

/**
 * The quick-open palette's wiring around the shared [Search]: destinations
 * from the team's surfaces, the "Core" section, document rows, empty-query
 * sectioning, and row targets resolved through [HomeLinks].
 */
object SearchPalette {

    /** The palette's matchable verb vocabulary. */
    val VERBS: List<SearchVerb> =
        listOf(SearchVerb.START_ROOM, SearchVerb.OPEN_INTERNAL_ROOM)

    /** Whitespace runs collapsed to a single space by [snippetText]. */
    private val spaces = Regex("\\s+")

    /** True when the query is empty once surrounding spaces are trimmed. */
    fun isEmptyQuery(query: String): Boolean = query.trim(' ').isEmpty()

    /** The surface ids -> their destinations, order preserved; unknown ids
     * are dropped. */
    fun destinations(tabs: List<MemberSurface>): List<SearchDestination> =
        tabs.mapNotNull { SearchDestination.read(it.id) }

    /**
     * The "Go to" door rows built by the shared search from the team's
     * destinations and [VERBS]; document doors depend on the tabs including
     * [MemberSurface.DOCS].
     */
    fun doorRows(tabs: List<MemberSurface>): List<SearchRow> =
        Search.doorRows(destinations(tabs), emptyList(), VERBS, tabs.contains(MemberSurface.DOCS))

    /**
     * The palette's full ranked list: hits + recents not already among the
     * hits + core rows + doors, filtered to the [Search.Scope.PALETTE] kinds
     * and [Search.Order.RANK]-ordered, with the recents' keys as recency.
     */
    fun ranked(
        hits: List<SearchRow>,
        recents: List<SearchRow>,
        doors: List<SearchRow>,
        query: String,
        core: List<SearchRow> = emptyList(),
    ): List<SearchRow> {
        // Only recents are deduplicated against hits, and hits win. Core rows and doors are
        // appended as given, so any overlap with hits or recents stays in the list.
        val shown = hits.map { it.key }.toSet()
        val candidates = hits + recents.filter { it.key !in shown } + core + doors
        // Recency is the recents' keys in their given order. Recents already among the hits still
        // count toward recency through this list.
        return Search.run(candidates, query, Search.Scope.PALETTE.kinds, Search.Order.RANK, recents.map { it.key })
    }

    /**
     * "Core" section rows, one per entry with a Thing door to it; empty when
     * the team is not linked.
     */
    fun coreRows(
        linked: Boolean,
        entries: List<CoreEntry>,
        subtitle: (count: Int?) -> String,
    ): List<SearchRow> = if (!linked) emptyList() else entries.map { core ->
        SearchRow(
            kind = SearchKind.CORE,
            id = core.id,
            title = core.pluralLabel,
            subtitle = subtitle(core.count),
            door = SearchDoor.Thing(SearchKind.CORE, core.id),
        )
    }

    /**
     * The empty-query sections from one ranked list: "Recent" keeps the
     * recent rows, "Go to" keeps the remaining non-verb rows, and "Verbs"
     * keeps the verb rows.
     */
    fun emptySections(ranked: List<SearchRow>, recents: List<SearchRow>): Sections {
        // A recent verb row lands in both Recent and Verbs, because the verbs filter does not
        // exclude recent keys. Go to excludes both recents and verbs.
        val recentKeys = recents.map { it.key }.toSet()
        return Sections(
            recent = ranked.filter { it.key in recentKeys },
            goTo = ranked.filter { it.key !in recentKeys && it.kind != SearchKind.VERB },
            verbs = ranked.filter { it.kind == SearchKind.VERB },
        )
    }

    /** Document hits whose document key is not already among the [ranked] rows. */
    fun <T> docTail(ranked: List<SearchRow>, docHits: List<T>, id: (T) -> String): List<T> {
        // Document hits are matched by the key [Search.key] builds for DOCUMENT. This must agree
        // with the key [documentRow] rows carry, or duplicates slip through.
        val known = ranked.map { it.key }.toSet()
        return docHits.filter { Search.key(SearchKind.DOCUMENT, id(it)) !in known }
    }

    /** A document row with an empty subtitle and a Thing door to the document. */
    fun documentRow(id: String, title: String): SearchRow = SearchRow(
        kind = SearchKind.DOCUMENT,
        id = id,
        title = title,
        subtitle = "",
        door = SearchDoor.Thing(SearchKind.DOCUMENT, id),
    )

    /** A snippet for display: `<mark>` tags stripped, whitespace collapsed, trimmed. */
    fun snippetText(snippet: String): String =
        snippet.replace("<mark>", "").replace("</mark>", "").replace(spaces, " ").trim()

    /** A row's verbs, straight from the shared search. */
    fun verbs(row: SearchRow): List<SearchRowVerb> = Search.rowVerbs(row)

    /** Where a palette row leads. */
    sealed interface Target {
        /** Start a new room. */
        data object StartRoom : Target

        /** Open the team's internal room. */
        data object OpenTeamRoom : Target

        /** Start a room about the CRM subject [id] of [kind], titled [title]. */
        data class MeetAbout(val kind: CrmSubjectKind, val id: String, val title: String) : Target

        /** Open this member's pane: switch tab, then navigate, to [path]. */
        data class Path(val surface: MemberSurface, val path: String) : Target
    }

    /**
     * Where a row goes for the chosen verb. Returns null when the door yields
     * no path or the path maps to no member surface.
     */
    fun target(row: SearchRow, verb: SearchRowVerb?, roomSlug: String? = null): Target? {
        val door = row.door
        return when {
            // Verb doors are tested first and resolve to fixed targets without consulting [verb]
            // or [roomSlug].
            door is SearchDoor.Verb && door.verb == SearchVerb.START_ROOM -> Target.StartRoom
            door is SearchDoor.Verb && door.verb == SearchVerb.OPEN_INTERNAL_ROOM -> Target.OpenTeamRoom
            // Core rows open their entity in the Work pane.
            door is SearchDoor.Thing && door.to == SearchKind.CORE ->
                Target.Path(MemberSurface.WORK, WorkRoute.path(WorkRoute.CoreEntity(door.id)))
            // This START_ROOM case must stay before the create-new branch. That branch's guard
            // excludes START_ROOM, so this is the only place it is handled.
            door is SearchDoor.Subject && verb is SearchRowVerb.Subject &&
                verb.verb == SearchSubjectVerb.START_ROOM -> Target.MeetAbout(
                CrmSubjectKind(door.subjectKind.wire),
                door.id,
                row.title,
            )
            // Create-new verbs open the subject's pane with its create form.
            door is SearchDoor.Subject && verb is SearchRowVerb.Subject && verb.verb != SearchSubjectVerb.START_ROOM ->
                when (verb.verb) {
                    // Each create verb becomes a subject link with a pane and a new-form query,
                    // e.g. NEW_TASK gives pane=tasks and new=task.
                    SearchSubjectVerb.NEW_TASK -> HomeLinks.subject(door.subjectKind.wire, door.id, listOf("pane" to "tasks", "new" to "task"))
                    SearchSubjectVerb.NEW_ISSUE -> HomeLinks.subject(door.subjectKind.wire, door.id, listOf("pane" to "issues", "new" to "issue"))
                    SearchSubjectVerb.NEW_DOCUMENT -> HomeLinks.subject(door.subjectKind.wire, door.id, listOf("pane" to "documents", "new" to "document"))
                    // This case is unreachable because of the guard above. It stays so the when
                    // covers every verb.
                    SearchSubjectVerb.START_ROOM -> null
                }
            // Person and agent doors take the peer path only when the chosen verb is a Person
            // verb. Otherwise they fall through to [HomeLinks.door].
            door is SearchDoor.Thing && door.to == SearchKind.PERSON &&
                verb is SearchRowVerb.Person -> peerPath(door, verb)
            door is SearchDoor.Thing && door.to == SearchKind.AGENT &&
                verb is SearchRowVerb.Person -> peerPath(door, verb)
            else -> HomeLinks.door(door, roomSlug)
        }.let { path -> if (path is String) HomeLinks.surface(path)?.let { Target.Path(it, path) } else path as Target? }
    }

    private fun peerPath(door: SearchDoor.Thing, verb: SearchRowVerb.Person): String {
        // Person and agent rows open the peer; wave and call add the verb as `?do=`.
        val agent = door.to == SearchKind.AGENT
        val room = HomeLinks.peer(door.id, agent)
        // Only WAVE and CALL append `?do=`. For example, a call verb with wire value "call" yields
        // "<peer path>?do=call". Every other person verb opens the bare peer path.
        return if (verb.verb == SearchPersonVerb.WAVE || verb.verb == SearchPersonVerb.CALL) {
            val suffix = "?do=${verb.verb.wire}"
            "$room$suffix"
        } else {
            room
        }
    }

    data class CoreEntry(val id: String, val pluralLabel: String, val count: Int?)

    data class Sections(
        val recent: List<SearchRow>,

        val goTo: List<SearchRow>,

        val verbs: List<SearchRow>,
    )
}
