/*
 * Stand-in control service, the Home routes: the setup checklist (each member's steps, skipping,
 * the workspace-wide switch), the workspace's public events, each member's Home layout, favorites
 * and the starred rows they resolve to, the workspace search over its records, the commercial
 * summary, and listing and editing the quick notes the Work routes keep. In memory, answering in the contracts' wire format. What the rest of the workspace
 * decides (which steps a member has done, the public events, the commercial digest) is placed in
 * [HomeData] by whoever runs the stand-in; search and the starred rows read the workspace's own
 * members, agents, subjects, tasks and documents.
 */
package work.starlings.stubs.control

import java.time.Instant
import java.time.LocalDate
import java.util.WeakHashMap
import work.starlings.android.api.PublicEvent
import work.starlings.android.api.PublicEventsResponse
import work.starlings.contracts.CommercialSummary
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.FavoriteMutationResponseWire
import work.starlings.contracts.FavoriteRemoveResponseWire
import work.starlings.contracts.FavoriteRow
import work.starlings.contracts.FavoriteTarget
import work.starlings.contracts.FavoritesResponseWire
import work.starlings.contracts.HomeModuleSettingWire
import work.starlings.contracts.HomePreferencesResponse
import work.starlings.contracts.HomePreferencesUpdate
import work.starlings.contracts.QuickNoteResponse
import work.starlings.contracts.QuickNoteUpdate
import work.starlings.contracts.QuickNotesResponse
import work.starlings.contracts.SearchResponseWire
import work.starlings.contracts.SearchRowWire
import work.starlings.contracts.SearchRowWireKind
import work.starlings.contracts.SetupBlocker
import work.starlings.contracts.SetupBlockerBy
import work.starlings.contracts.SetupResponse
import work.starlings.contracts.SetupSettingUpdate
import work.starlings.contracts.SetupSkipUpdate
import work.starlings.contracts.SetupStepState
import work.starlings.stubs.control.ControlService.Owner
import work.starlings.stubs.control.ControlService.Refused

/** What the Home routes know, in memory. */
class HomeData {
    /** The checklist's steps in order, each with whether it is required. */
    val steps = linkedMapOf(
        "profile" to true, "calendar" to true, "project" to true, "call" to true, "look" to false,
        "membership" to false, "invite" to false, "assistant" to false, "agent" to false, "apps" to false,
    )

    /** Steps only an admin can do; they are blocked for every other member. */
    val adminSteps = setOf("look", "membership", "invite", "agent")

    /** The members who administer the workspace, by address; they may turn the checklist off. */
    val admins = mutableSetOf("robin@org.example")

    /** The steps each member has done, by address. */
    val done = mutableMapOf<String, MutableSet<String>>()
    val skipped = mutableMapOf<String, MutableSet<String>>()
    var checklistOn = true

    val events = mutableListOf<PublicEvent>()
    val layouts = mutableMapOf<String, HomePreferencesResponse>()
    val favorites = mutableMapOf<String, LinkedHashMap<String, FavoriteRow>>()
    var commercial: CommercialSummary? = null

    fun setup(owner: Owner): SetupResponse {
        val admin = owner.email in admins
        val states = steps.map { (id, required) ->
            val finished = id in done[owner.email].orEmpty() || id in skipped[owner.email].orEmpty()
            val blocked = if (id in adminSteps && !admin && !finished) SetupBlocker("An admin sets this up", SetupBlockerBy.ADMIN) else null
            SetupStepState(id, finished, required, blocked)
        }
        return SetupResponse(
            steps = states,
            next = states.firstOrNull { !it.done && it.blocked == null }?.id,
            complete = states.all { it.done || !it.required },
            on = checklistOn,
            canTurnOff = admin,
        )
    }

    /** The search row a favorite stands for, found among [records] by its door. */
    fun starred(row: FavoriteRow, records: List<SearchRowWire>): SearchRowWire? {
        val door = when (row.kind) {
            "crm.lead" -> "subject:lead"
            "crm.project" -> "subject:project"
            "crm.partner" -> "subject:organization"
            "cms.event" -> "event"
            "core.record" -> "core"
            "crm.task" -> "task"
            "github.issue" -> "issue"
            "docs.document" -> "document"
            "docs.folder" -> "folder"
            "meet.person" -> "person"
            "meet.agent" -> "agent"
            "meet.thread" -> "thread"
            else -> return null
        } + ":" + row.targetRef
        return records.firstOrNull { it.door == door }
    }
}

private val homeData = WeakHashMap<ControlService, HomeData>()

val ControlService.home: HomeData get() = synchronized(homeData) { homeData.getOrPut(this) { HomeData() } }

/** The workspace's searchable records, as search rows: its members and agents, subjects, tasks and documents. */
fun ControlService.records(): List<SearchRowWire> {
    fun row(kind: String, id: String, title: String, subtitle: String, door: String = "$kind:$id") = SearchRowWire(SearchRowWireKind(kind), id, title, subtitle, door)
    return members.map { row("person", it.email, it.name, it.email) } + team.agents.map { row("agent", it.email, it.name, "Agent") } +
        work.subjects.map { row("subject", it.id, it.title, it.kind.value.replaceFirstChar(Char::uppercase), "subject:${it.kind.value}:${it.id}") } +
        work.tasks.values.map { row("task", it.id, it.title, "Task") } + docs.docs.values.filter { it.status == "active" }.map { row("document", it.id, it.title, "Document") }
}

fun ControlService.homeRoutes() {
    val data = home
    fun invalid(message: String): Nothing = throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, message)
    fun day(call: ControlService.Call, name: String): LocalDate =
        runCatching { LocalDate.parse(call.query(name)) }.getOrNull() ?: invalid("$name must be a date")

    // — the setup checklist —
    route("GET", "/api/setup") { call -> json(SetupResponse.serializer(), data.setup(call.signedIn)) }
    route("PUT", "/api/setup/skip") { call ->
        val body = call.read(SetupSkipUpdate.serializer())
        if (body.step !in data.steps) invalid("There is no step ${body.step}")
        val skipped = data.skipped.getOrPut(call.signedIn.email) { mutableSetOf() }
        if (body.skipped) skipped += body.step else skipped -= body.step
        json(SetupResponse.serializer(), data.setup(call.signedIn))
    }
    route("PUT", "/api/admin/setup") { call ->
        if (call.signedIn.email !in data.admins) throw Refused(403, null, "Only an admin can change the checklist")
        data.checklistOn = call.read(SetupSettingUpdate.serializer()).on
        json(SetupResponse.serializer(), data.setup(call.signedIn))
    }

    // — quick notes: the Work routes keep them; Home lists them and edits a body —
    route("GET", "/api/quick-notes") {
        json(QuickNotesResponse.serializer(), QuickNotesResponse(work.notes.values.sortedByDescending { it.createdAt }))
    }
    route("PATCH", "/api/quick-notes/{id}") { call ->
        val note = work.notes[call.param("id")] ?: throw Refused(404, null, "That note is gone")
        val body = call.read(QuickNoteUpdate.serializer()).body.trim()
        if (body.isEmpty()) invalid("A note needs some text")
        val edited = note.copy(body = body, updatedAt = work.stamp())
        work.notes[note.id] = edited
        json(QuickNoteResponse.serializer(), QuickNoteResponse(edited))
    }

    // — the workspace's public events between two days —
    route("GET", "/api/public/events") { call ->
        val from = day(call, "startDate")
        val to = day(call, "endDate")
        val events = data.events.filter { LocalDate.parse(it.date) in from..to }.sortedBy { it.date + it.startsAt.orEmpty() }
        json(PublicEventsResponse.serializer(), PublicEventsResponse(events))
    }

    // — the member's Home layout —
    route("GET", "/api/home/preferences") { call ->
        json(HomePreferencesResponse.serializer(), data.layouts[call.signedIn.email] ?: HomePreferencesResponse(emptyList<HomeModuleSettingWire>()))
    }
    route("PUT", "/api/home/preferences") { call ->
        val modules = call.read(HomePreferencesUpdate.serializer()).modules
        if (modules.map { it.id }.toSet().size != modules.size) invalid("A module is listed twice")
        val saved = HomePreferencesResponse(modules, nowSeconds() * 1000)
        data.layouts[call.signedIn.email] = saved
        json(HomePreferencesResponse.serializer(), saved)
    }

    // — favorites and the starred rows —
    fun favorites(owner: Owner) = data.favorites.getOrPut(owner.email) { LinkedHashMap() }
    route("GET", "/api/crm/favorites") { call ->
        json(FavoritesResponseWire.serializer(), FavoritesResponseWire(favorites(call.signedIn).values.toList(), true))
    }
    route("POST", "/api/crm/favorites") { call ->
        val target = call.read(FavoriteTarget.serializer())
        if (target.targetRef.isBlank()) invalid("A favorite needs a target")
        val row = favorites(call.signedIn).getOrPut("${target.kind}|${target.targetRef}") {
            FavoriteRow(target.kind.value, target.targetRef, Instant.ofEpochSecond(nowSeconds()).toString())
        }
        json(FavoriteMutationResponseWire.serializer(), FavoriteMutationResponseWire(row, true))
    }
    route("DELETE", "/api/crm/favorites") { call ->
        val kind = call.query("kind") ?: invalid("kind is missing")
        val ref = call.query("target_ref") ?: invalid("target_ref is missing")
        val removed = favorites(call.signedIn).remove("$kind|$ref") != null
        json(FavoriteRemoveResponseWire.serializer(), FavoriteRemoveResponseWire(removed, true))
    }
    // The member's favorites, then the subjects starred in Work.
    route("GET", "/api/crm/starred") { call ->
        val records = records()
        val subjects = work.states.values.filter { it.starred }.map { "subject:${it.kind.value}:${it.id}" }
        val rows = favorites(call.signedIn).values.mapNotNull { data.starred(it, records) } + records.filter { it.door in subjects }
        json(SearchResponseWire.serializer(), SearchResponseWire(rows.distinctBy { it.door }))
    }

    // — the workspace search: records whose title or subtitle holds every word of the query —
    route("GET", "/api/search") { call ->
        val words = call.query("q").orEmpty().lowercase().split(' ').filter(String::isNotBlank)
        if (words.isEmpty()) invalid("q is missing")
        val rows = records().filter { row -> words.all { "${row.title} ${row.subtitle}".lowercase().contains(it) } }
        json(SearchResponseWire.serializer(), SearchResponseWire(rows))
    }

    route("GET", "/api/crm/commercial-summary") {
        json(CommercialSummary.serializer(), data.commercial ?: throw Refused(404, null, "No commercial history yet"))
    }
}
