/*
 * Stand-in for the records service (Core, the workspace's `services.core`): a small working server
 * on 127.0.0.1 (okhttp's mockwebserver3), in memory, with only the endpoints the app's CoreClient
 * calls under /api/agent: the entity contracts, members, characteristics, search, and each
 * entity's list (with meta.count), record, related records, create, update and delete. It stores
 * what the app sends and returns what it stored. Bearers are the records tokens the stand-in
 * control service minted (CoreTokens). Errors answer {"error", "code"}.
 *
 * In-process: `val core = CoreService.beside(control)` starts it and points the control service's
 * `/.well-known/meet` services.core at it; `core.stop()` stops it.
 */
package work.starlings.stubs.core

import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import work.starlings.android.core.CoreBoardContract
import work.starlings.android.core.CoreCapabilities
import work.starlings.android.core.CoreCharacteristicOption
import work.starlings.android.core.CoreEntityContract
import work.starlings.android.core.CoreEntityContractData
import work.starlings.android.core.CoreFieldContract
import work.starlings.android.core.CoreFieldOption
import work.starlings.android.core.CoreMember
import work.starlings.android.core.CoreRelatedCreate
import work.starlings.android.core.CoreRelatedSection
import work.starlings.android.core.CoreSearchResult
import work.starlings.android.core.coreJson
import work.starlings.contracts.WorkspaceDescriptorServices
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.control.CoreTokens

/**
 * Every request goes through answer under one lock, which add also takes, so records seeded by a
 * test and calls from the app never interleave on the shared tables. answer checks the bearer with
 * tokens.holder and requires the /api/agent prefix, then route picks a handler by method and path
 * length. data wraps the result, and for list pages it lifts list and meta to the top level. Any
 * Refused thrown along the way becomes the error body with its status. beside starts the server
 * before it writes the server's origin into the control service's descriptor.
 */
class CoreService(val tokens: CoreTokens, val contracts: List<CoreEntityContract> = defaultContracts) {
    class Refused(val status: Int, val code: String?, message: String) : Exception(message)

    /** Each entity's records by id, in creation order. */
    val records = contracts.associate { it.id to linkedMapOf<String, JsonObject>() }
    val members = mutableListOf(CoreMember("member-robin", "Robin Starling", "robin@org.example"))
    val characteristics = mutableMapOf<String, List<CoreCharacteristicOption>>()

    private val server = MockWebServer()
    private val lock = Any()
    private var scheme = "http"
    val origin: String get() = "$scheme://127.0.0.1:${server.port}"

    /** Starts on a free port; with [tls] (a certificate for 127.0.0.1) it answers over https, the only scheme the app takes for records. */
    fun start(port: Int = 0, tls: javax.net.ssl.SSLSocketFactory? = null): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        tls?.let { server.useHttps(it); scheme = "https" }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
        return origin
    }

    fun stop() = server.close()

    /** Stores a record as the service would on create: a fresh id and timestamps. */
    fun add(entity: String, values: Map<String, JsonElement>): JsonObject = synchronized(lock) {
        val table = records[entity] ?: throw Refused(404, "not_found", "Unknown entity $entity")
        val now = JsonPrimitive(tokens.now().toString())
        val id = UUID.randomUUID().toString()
        JsonObject(values + mapOf("id" to JsonPrimitive(id), "created_at" to now, "updated_at" to now)).also { table[id] = it }
    }

    private fun answer(request: RecordedRequest): MockResponse = synchronized(lock) {
        try {
            val bearer = request.headers["authorization"]?.removePrefix("Bearer ")
            bearer?.let(tokens::holder) ?: throw Refused(401, "unauthorized", "The records token is missing or no longer valid.")
            val path = request.url.pathSegments.filter { it.isNotEmpty() }
            if (path.take(2) != listOf("api", "agent")) throw Refused(404, "not_found", "No such endpoint")
            val body = request.body?.utf8().orEmpty().ifEmpty { "{}" }
            data(route(request.method, path.drop(2), request.url::queryParameter, body))
        } catch (refused: Refused) {
            json(buildJsonObject { put("error", refused.message); refused.code?.let { put("code", it) } }, refused.status)
        }
    }

    private fun route(method: String, path: List<String>, query: (String) -> String?, body: String): JsonElement = when {
        method == "GET" && path == listOf("meta", "entities") ->
            encode(CoreEntityContractData.serializer(), CoreEntityContractData("starlings", 1, contracts, tokens.scopes))
        method == "GET" && path == listOf("members") -> encode(ListSerializer(CoreMember.serializer()), members)
        method == "GET" && path == listOf("meta", "characteristics") ->
            encode(MapSerializer(String.serializer(), ListSerializer(CoreCharacteristicOption.serializer())), characteristics)
        method == "GET" && path == listOf("search") -> encode(ListSerializer(CoreSearchResult.serializer()), search(query("q").orEmpty(), query("limit")?.toIntOrNull() ?: 8))
        method == "GET" && path.size == 5 && path[0] == "entities" && path[3] == "related" -> related(path[1], path[2], path[4])
        path.size == 1 && method == "GET" -> list(path[0], query("limit")?.toIntOrNull() ?: 100, query("offset")?.toIntOrNull() ?: 0)
        path.size == 1 && method == "POST" -> add(path[0], coreJson.parseToJsonElement(body).jsonObject)
        path.size == 2 && method == "GET" -> record(path[0], path[1])
        path.size == 2 && method == "PATCH" -> {
            val changed = JsonObject(record(path[0], path[1]) + coreJson.parseToJsonElement(body).jsonObject + ("updated_at" to JsonPrimitive(tokens.now().toString())))
            changed.also { records.getValue(path[0])[path[1]] = it }
        }
        path.size == 2 && method == "DELETE" -> record(path[0], path[1]).also { records.getValue(path[0]).remove(path[1]) }
        else -> throw Refused(404, "not_found", "No such endpoint")
    }

    private fun table(entity: String) = records[entity] ?: throw Refused(404, "not_found", "Unknown entity $entity")

    private fun record(entity: String, id: String): JsonObject = table(entity)[id] ?: throw Refused(404, "not_found", "Record not found")

    private fun name(entity: String, record: JsonObject): String {
        val field = contracts.first { it.id == entity }.primaryField
        return (record[field] as? JsonPrimitive)?.content.orEmpty()
    }

    /** A page of records; the list answer is the one that carries meta. */
    private fun list(entity: String, limit: Int, offset: Int): JsonElement {
        val all = table(entity).values.toList()
        return buildJsonObject {
            put("list", kotlinx.serialization.json.JsonArray(all.drop(offset).take(limit)))
            put("meta", buildJsonObject { put("count", all.size); put("limit", limit); put("offset", offset) })
        }
    }

    private fun search(q: String, limit: Int): List<CoreSearchResult> {
        val term = q.trim().lowercase()
        return contracts.flatMap { contract ->
            table(contract.id).values.filter { name(contract.id, it).lowercase().contains(term) }
                .map { CoreSearchResult(contract.id, it["id"]!!.jsonPrimitive.content, name(contract.id, it), href = "/dashboard/${contract.id}/${it["id"]!!.jsonPrimitive.content}") }
        }.take(limit)
    }

    /** The records of the section's entity whose link field (the section's prefill field) names this record. */
    private fun related(entity: String, id: String, relation: String): JsonElement {
        record(entity, id)
        val section = contracts.first { it.id == entity }.related.orEmpty().firstOrNull { it.id == relation }
            ?: throw Refused(404, "not_found", "Unknown relation $relation")
        val field = section.create?.prefillField ?: "${entity.removeSuffix("s")}_id"
        val items = table(section.entity).values.filter { (it[field] as? JsonPrimitive)?.content == id }.map {
            buildJsonObject {
                put("id", it["id"]!!.jsonPrimitive.content)
                put("name", name(section.entity, it))
                put("href", "/dashboard/${section.entity}/${it["id"]!!.jsonPrimitive.content}")
            }
        }
        return buildJsonObject { put("relation", relation); put("items", kotlinx.serialization.json.JsonArray(items)) }
    }

    private fun <T> encode(serializer: kotlinx.serialization.KSerializer<T>, value: T) = coreJson.encodeToJsonElement(serializer, value)

    /** {"data": …}; a list page answers {"data": [...], "meta": {...}}. */
    private fun data(value: JsonElement): MockResponse {
        val list = (value as? JsonObject)?.get("list")
        return json(if (list != null) JsonObject(mapOf("data" to list, "meta" to value.jsonObject.getValue("meta"))) else JsonObject(mapOf("data" to value)))
    }

    private fun json(value: JsonElement, status: Int = 200): MockResponse =
        MockResponse.Builder().code(status).setHeader("content-type", "application/json").body(value.toString()).build()

    companion object {
        private val all = CoreCapabilities(list = true, read = true, create = true, update = true, delete = true)
        private fun text(name: String, label: String, required: Boolean? = null) = CoreFieldContract(name, label, "text", required = required)

        /** The data areas the stand-in serves: organizations with their contacts, projects on a board, tasks. */
        val defaultContracts = listOf(
            CoreEntityContract(
                "organizations", "Organization", "Organizations", "building.2", "name", listOf("website"), all,
                related = listOf(CoreRelatedSection("contacts", "Contacts", "contacts", create = CoreRelatedCreate("New contact", "/contacts/new", "organization_id"))),
                fields = listOf(text("name", "Name", true), text("website", "Website")),
            ),
            CoreEntityContract(
                "contacts", "Contact", "Contacts", "person", "name", listOf("email"), all,
                fields = listOf(
                    text("name", "Name", true),
                    CoreFieldContract("email", "Email", "email"),
                    CoreFieldContract("organization_id", "Organization", "relation", relationEntity = "organizations"),
                ),
            ),
            CoreEntityContract(
                "projects", "Project", "Projects", "folder", "name", capabilities = all,
                fields = listOf(
                    text("name", "Name", true),
                    CoreFieldContract("stage", "Stage", "select", options = listOf(CoreFieldOption("planned", "Planned"), CoreFieldOption("active", "Active"), CoreFieldOption("done", "Done"))),
                ),
                board = CoreBoardContract("stage"),
            ),
            CoreEntityContract(
                "tasks", "Task", "Tasks", "checkmark.square", "name", capabilities = all,
                fields = listOf(text("name", "Name", true), CoreFieldContract("status", "Status", "select", options = listOf(CoreFieldOption("pending", "Pending"), CoreFieldOption("completed", "Completed")))),
            ),
        )

        /** Starts a records service for [control]'s tokens and points its descriptor's services.core at it. */
        fun beside(control: ControlService, tls: javax.net.ssl.SSLSocketFactory? = null): CoreService = CoreService(control.core).also {
            val origin = it.start(tls = tls)
            control.services = (control.services ?: WorkspaceDescriptorServices()).copy(core = origin)
        }
    }
}
