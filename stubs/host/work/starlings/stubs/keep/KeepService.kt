/*
 * Stand-in for the Keep service (the workspace's `services.keep`): a small working server on
 * 127.0.0.1 (okhttp's mockwebserver3), in memory, with only the endpoints the app's KeepClient
 * calls: me, keys and the directory, recovery, vaults with their members, rotation, audit and
 * recovery cover, items, releases, the audit across vaults and device tokens. It stores what the
 * app sends and returns what it stored; the app does all the cryptography, so keys, wraps and items
 * are opaque here. Bearers are the Keep tokens the stand-in control service minted (KeepTokens).
 * Errors answer {"error", "code"}; a rotation or an item written at a stale key version is refused
 * with 409 stale_rotation.
 *
 * In-process: `val keep = KeepService.beside(control)` starts it and points the control service's
 * `/.well-known/meet` services.keep at it; `keep.stop()` stops it.
 */
package work.starlings.stubs.keep

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import work.starlings.android.keep.KeepAuditEvent
import work.starlings.android.keep.KeepCreateItemInput
import work.starlings.android.keep.KeepCreateReleaseInput
import work.starlings.android.keep.KeepCreateVaultInput
import work.starlings.android.keep.KeepDeviceToken
import work.starlings.android.keep.KeepDirectoryEntry
import work.starlings.android.keep.KeepEnrolInput
import work.starlings.android.keep.KeepItemDetail
import work.starlings.android.keep.KeepItemKind
import work.starlings.android.keep.KeepItemSummary
import work.starlings.android.keep.KeepKeyWrap
import work.starlings.android.keep.KeepMe
import work.starlings.android.keep.KeepMemberWrap
import work.starlings.android.keep.KeepRecoveryKey
import work.starlings.android.keep.KeepRecoveryVaultEntry
import work.starlings.android.keep.KeepRelease
import work.starlings.android.keep.KeepRotateInput
import work.starlings.android.keep.KeepSealed
import work.starlings.android.keep.KeepSetRecoveryInput
import work.starlings.android.keep.KeepStaffKey
import work.starlings.android.keep.KeepUpdateItemInput
import work.starlings.android.keep.KeepUpdateVaultInput
import work.starlings.android.keep.KeepVaultDetail
import work.starlings.android.keep.KeepVaultMember
import work.starlings.android.keep.KeepVaultSummary
import work.starlings.android.keep.KeepWrappedKey
import work.starlings.android.keep.keepJson
import work.starlings.contracts.WorkspaceDescriptorServices
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.control.KeepTokens

/**
 * Every request to the mock server is answered by answer while holding one lock, so concurrent
 * requests reach the stored maps and the event list one at a time. The bearer is looked up through
 * tokens, and that caller's email is the me that every route reads and writes under. route matches
 * on the method and the non-empty path segments, where * matches any single segment. It passes an
 * /api/vaults/{id}/… path to vaultRoute only if the caller is a member of that vault; otherwise
 * the reply is 404. Any Refused thrown along the way, including one for a body that fails to
 * parse, becomes an ErrorBody JSON reply carrying its status.
 */
class KeepService(val tokens: KeepTokens, private val coreWebOrigin: () -> String) {
    class Refused(val status: Int, val code: String?, message: String) : Exception(message)

    class Member(val email: String, var wrappedKey: KeepWrappedKey, val grantedBy: String, val createdAt: Instant)
    class Item(val id: String, var name: String, var kind: KeepItemKind, var sealed: KeepSealed, var keyVersion: Int)
    class Vault(
        val id: String,
        var name: String,
        var icon: String?,
        var projectId: String?,
        val createdBy: String,
        val createdAt: Instant,
    ) {
        var keyVersion = 1
        var updatedAt: Instant = createdAt
        var recoveryWrappedKey: KeepWrappedKey? = null
        val members = linkedMapOf<String, Member>()
        val items = linkedMapOf<String, Item>()
    }

    private class Call(val method: String, val segments: List<String>, val query: (String) -> String?, val body: String, val who: KeepTokens.Issued)

    val keys = linkedMapOf<String, KeepStaffKey>()
    val vaults = linkedMapOf<String, Vault>()
    val releases = linkedMapOf<String, KeepRelease>()
    val events = mutableListOf<KeepAuditEvent>()
    var recovery: KeepRecoveryKey? = null

    private val server = MockWebServer()
    private val lock = Any()

    val origin: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
        return origin
    }

    fun stop() = server.close()

    private fun now() = tokens.now()

    private fun answer(request: RecordedRequest): MockResponse = synchronized(lock) {
        try {
            val bearer = request.headers["authorization"]?.removePrefix("Bearer ")
            val who = bearer?.let(tokens::holder) ?: throw Refused(401, "unauthorized", "The Keep token is missing or no longer valid.")
            val url = request.url
            route(Call(request.method, url.pathSegments.filter { it.isNotEmpty() }, url::queryParameter, request.body?.utf8().orEmpty(), who))
        } catch (refusal: Refused) {
            json(ErrorBody.serializer(), ErrorBody(refusal.message.orEmpty(), refusal.code), refusal.status)
        }
    }

    private fun route(call: Call): MockResponse {
        val me = call.who.email
        val s = call.segments
        fun at(vararg pattern: String) = s.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == s[it] }
        fun <T> read(serializer: KSerializer<T>): T = call.read(serializer)
        return when {
            call.method == "GET" && at("api", "me") ->
                json(KeepMe.serializer(), KeepMe(me, call.who.name, keys[me] != null, keys[me], coreWebOrigin()))
            call.method == "PUT" && at("api", "keys", "me") -> {
                val input = read(KeepEnrolInput.serializer())
                if (keys[me] != null && call.query("replace") != "1") throw Refused(409, "already_enrolled", "A key is already enrolled.")
                val stamp = now().toString()
                val key = KeepStaffKey(me, call.who.name, input.suite, input.publicKey, input.wrappedPrivateKey, input.wrap,
                    listOf(KeepKeyWrap(input.wrappedPrivateKey, input.wrap)), stamp, stamp)
                keys[me] = key
                json(KeepStaffKey.serializer(), key)
            }
            call.method == "POST" && at("api", "keys", "me", "wraps") -> {
                val wrap = read(KeepKeyWrap.serializer())
                val key = keys[me] ?: throw Refused(409, "not_enrolled", "Enrol a key first.")
                // A method holds one wrap: a new passkey replaces the old one, and so does a passphrase.
                val updated = key.copy(wraps = key.wraps.filter { it.wrap.method != wrap.wrap.method } + wrap, updatedAt = now().toString())
                keys[me] = updated
                json(KeepStaffKey.serializer(), updated)
            }
            call.method == "GET" && at("api", "keys", "directory") ->
                json(Directory.serializer(), Directory(keys.values.map { KeepDirectoryEntry(it.email, it.name, it.publicKey, it.createdAt) }))
            call.method == "GET" && at("api", "recovery") -> json(Recovery.serializer(), Recovery(recovery))
            call.method == "PUT" && at("api", "recovery") -> {
                val input = read(KeepSetRecoveryInput.serializer())
                // A new recovery key leaves every vault to be covered again.
                vaults.values.forEach { it.recoveryWrappedKey = null }
                KeepRecoveryKey(input.publicKey, input.holders, me, now().toString()).also { recovery = it }
                    .let { json(KeepRecoveryKey.serializer(), it) }
            }
            call.method == "GET" && at("api", "recovery", "vaults") ->
                json(RecoveryVaults.serializer(), RecoveryVaults(vaults.values.mapNotNull { v ->
                    v.recoveryWrappedKey?.let { KeepRecoveryVaultEntry(v.id, v.name, v.icon, v.projectId, v.keyVersion, v.members.size, v.members.keys.toList(), it) }
                }))
            call.method == "POST" && at("api", "recovery", "vaults", "*", "join") -> {
                val vault = vaults[s[3]] ?: throw Refused(404, "not_found", "No such vault.")
                val wrapped = read(Join.serializer()).wrappedKey
                vault.members[me] = Member(me, wrapped, me, now())
                audit(vault, me, "vault.recovered")
                empty()
            }
            call.method == "GET" && at("api", "vaults") ->
                json(Vaults.serializer(), Vaults(vaults.values.filter { me in it.members }.map { summary(it, me) }))
            call.method == "POST" && at("api", "vaults") -> {
                val input = read(KeepCreateVaultInput.serializer())
                if (input.members.none { it.email == me }) throw Refused(400, "invalid_request", "The author's own wrap is missing.")
                val vault = Vault(UUID.randomUUID().toString(), input.name, input.icon, input.projectId, me, now())
                input.members.forEach { vault.members[it.email] = Member(it.email, it.wrappedKey, me, now()) }
                vault.recoveryWrappedKey = input.recoveryWrappedKey
                vaults[vault.id] = vault
                audit(vault, me, "vault.created")
                detail(vault, me)
            }
            call.method == "GET" && at("api", "audit") ->
                json(Events.serializer(), Events(events.filter { e -> vaults[e.vaultId]?.members?.containsKey(me) == true }.reversed().take(50)))
            call.method == "GET" && at("api", "tokens") ->
                json(Tokens.serializer(), Tokens(synchronized(tokens.issued) { tokens.issued.filter { it.email == me } }.map {
                    KeepDeviceToken(it.id, it.deviceName, it.deviceName, it.createdAt.toString(), it.lastUsedAt?.toString(), it.expiresAt.toString(), it.revokedAt?.toString())
                }))
            call.method == "DELETE" && at("api", "tokens", "*") -> {
                val issued = synchronized(tokens.issued) { tokens.issued.firstOrNull { it.id == s[2] && it.email == me } }
                    ?: throw Refused(404, "not_found", "No such token.")
                issued.revokedAt = now()
                empty()
            }
            s.size >= 3 && s[0] == "api" && s[1] == "vaults" ->
                vaultRoute(call, vaults[s[2]]?.takeIf { me in it.members } ?: throw Refused(404, "not_found", "No such vault."))
            else -> throw Refused(404, "not_found", "No route for ${call.method} /${s.joinToString("/")}")
        }
    }

    private fun <T> Call.read(serializer: KSerializer<T>): T = try {
        keepJson.decodeFromString(serializer, body)
    } catch (e: Exception) {
        throw Refused(400, "invalid_request", "The request body is not a ${serializer.descriptor.serialName.substringAfterLast('.')}")
    }

    private fun vaultRoute(call: Call, vault: Vault): MockResponse {
        val me = call.who.email
        val s = call.segments.drop(3)
        fun <T> body(serializer: KSerializer<T>): T = call.read(serializer)
        fun item(id: String) = vault.items[id] ?: throw Refused(404, "not_found", "No such item.")
        fun stale(version: Int) {
            if (version != vault.keyVersion) throw Refused(409, "stale_rotation", "The vault's key changed; reload.")
        }
        val m = call.method
        return when {
            m == "GET" && s.isEmpty() -> detail(vault, me)
            m == "PATCH" && s.isEmpty() -> {
                val input = body(KeepUpdateVaultInput.serializer())
                vault.name = input.name
                vault.icon = input.icon
                vault.projectId = input.projectId
                vault.updatedAt = now()
                audit(vault, me, "vault.updated")
                detail(vault, me)
            }
            m == "DELETE" && s.isEmpty() -> {
                vaults.remove(vault.id)
                empty()
            }
            m == "POST" && s == listOf("members") -> {
                val grant = body(KeepMemberWrap.serializer())
                if (grant.email !in keys) throw Refused(400, "not_enrolled", "${grant.email} has no Keep key.")
                vault.members[grant.email] = Member(grant.email, grant.wrappedKey, me, now())
                audit(vault, me, "member.granted")
                detail(vault, me)
            }
            m == "POST" && s == listOf("rotate") -> {
                val input = body(KeepRotateInput.serializer())
                if (input.keyVersion != vault.keyVersion + 1) throw Refused(409, "stale_rotation", "The vault's key changed; reload.")
                if (input.items.map { it.id }.toSet() != vault.items.keys) throw Refused(409, "stale_rotation", "The vault's items changed; reload.")
                val before = vault.members
                val kept = input.members.associate { it.email to Member(it.email, it.wrappedKey, before[it.email]?.grantedBy ?: me, before[it.email]?.createdAt ?: now()) }
                before.clear()
                before.putAll(kept)
                input.items.forEach { vault.items.getValue(it.id).apply { sealed = it.sealed; keyVersion = input.keyVersion } }
                vault.keyVersion = input.keyVersion
                vault.recoveryWrappedKey = input.recoveryWrappedKey
                audit(vault, me, "vault.rotated")
                detail(vault, me)
            }
            m == "GET" && s == listOf("audit") -> json(Events.serializer(), Events(events.filter { it.vaultId == vault.id }.reversed()))
            m == "POST" && s == listOf("recovery") -> {
                vault.recoveryWrappedKey = body(Cover.serializer()).recoveryWrappedKey
                detail(vault, me)
            }
            m == "POST" && s == listOf("items") -> {
                val input = body(KeepCreateItemInput.serializer())
                stale(input.keyVersion)
                val item = Item(input.id, input.name, input.kind, input.sealed, input.keyVersion)
                vault.items[item.id] = item
                audit(vault, me, "item.created", item)
                itemDetail(vault, item)
            }
            m == "GET" && s.size == 2 && s[0] == "items" -> item(s[1]).let { audit(vault, me, "item.revealed", it); itemDetail(vault, it) }
            m == "PATCH" && s.size == 2 && s[0] == "items" -> {
                val item = item(s[1])
                val input = body(KeepUpdateItemInput.serializer())
                input.keyVersion?.let(::stale)
                input.name?.let { item.name = it }
                input.kind?.let { item.kind = it }
                input.sealed?.let { item.sealed = it }
                audit(vault, me, "item.updated", item)
                itemDetail(vault, item)
            }
            m == "DELETE" && s.size == 2 && s[0] == "items" -> {
                val item = item(s[1])
                vault.items.remove(item.id)
                audit(vault, me, "item.deleted", item)
                empty()
            }
            m == "POST" && s == listOf("releases") -> {
                val input = body(KeepCreateReleaseInput.serializer())
                val item = item(input.itemId)
                val release = KeepRelease(input.id, vault.id, item.id, item.name, KeepRelease.Agent(input.agent, input.agent.substringBefore('@')),
                    me, input.task, input.reason, "approved", now().toString(), now().plusSeconds(input.expiresInSeconds.toLong()).toString())
                releases[release.id] = release
                tokens.releases[release.id] = release
                audit(vault, me, "release.approved", item)
                json(KeepRelease.serializer(), release)
            }
            m == "GET" && s.size == 2 && s[0] == "releases" ->
                json(KeepRelease.serializer(), releases[s[1]]?.takeIf { it.vaultId == vault.id } ?: throw Refused(404, "not_found", "No such release."))
            m == "POST" && s.size == 3 && s[0] == "releases" && s[2] == "end" -> {
                val release = releases[s[1]]?.takeIf { it.vaultId == vault.id } ?: throw Refused(404, "not_found", "No such release.")
                val ended = release.copy(status = "ended", endedAt = now().toString(), endedBy = me)
                releases[ended.id] = ended
                audit(vault, me, "release.ended", vault.items[release.itemId])
                json(KeepRelease.serializer(), ended)
            }
            else -> throw Refused(404, "not_found", "No route for ${call.method} /${call.segments.joinToString("/")}")
        }
    }

    private fun audit(vault: Vault, actor: String, kind: String, item: Item? = null) {
        events += KeepAuditEvent(UUID.randomUUID().toString(), vault.id, item?.id, item?.name, actor, kind, now().toString())
    }

    private fun summary(v: Vault, me: String) = KeepVaultSummary(
        v.id, v.name, v.icon, v.projectId, v.keyVersion, v.members.getValue(me).wrappedKey, v.recoveryWrappedKey != null,
        v.members.size, v.items.size, v.createdBy, v.createdAt.toString(), v.updatedAt.toString(),
    )

    private fun detail(v: Vault, me: String) = json(
        KeepVaultDetail.serializer(),
        KeepVaultDetail(
            v.id, v.name, v.icon, v.projectId, v.keyVersion, v.members.getValue(me).wrappedKey, v.members.size, v.items.size,
            v.createdBy, v.createdAt.toString(), v.updatedAt.toString(),
            v.members.values.map { KeepVaultMember(it.email, keys[it.email]?.name ?: it.email, it.grantedBy, it.createdAt.toString()) },
            v.recoveryWrappedKey != null,
            v.items.values.map { KeepItemSummary(it.id, it.name, it.kind) },
        ),
    )

    private fun itemDetail(v: Vault, item: Item) =
        json(KeepItemDetail.serializer(), KeepItemDetail(item.id, v.id, item.name, item.kind, item.keyVersion, item.sealed))

    private fun <T> json(serializer: KSerializer<T>, value: T, status: Int = 200): MockResponse =
        MockResponse.Builder().code(status).setHeader("content-type", "application/json")
            .body(keepJson.encodeToString(serializer, value)).build()

    private fun empty() = MockResponse.Builder().code(204).build()

    @Serializable private class ErrorBody(val error: String, val code: String?)
    @Serializable private class Directory(val entries: List<KeepDirectoryEntry>)
    @Serializable private class Recovery(val recovery: KeepRecoveryKey?)
    @Serializable private class RecoveryVaults(val vaults: List<KeepRecoveryVaultEntry>)
    @Serializable private class Vaults(val vaults: List<KeepVaultSummary>)
    @Serializable private class Events(val events: List<KeepAuditEvent>)
    @Serializable private class Tokens(val tokens: List<KeepDeviceToken>)
    @Serializable private class Join(@SerialName("wrapped_key") val wrappedKey: KeepWrappedKey)
    @Serializable private class Cover(@SerialName("recovery_wrapped_key") val recoveryWrappedKey: KeepWrappedKey)

    companion object {
        /** Starts a Keep service for [control]'s tokens and points its descriptor's services.keep at it; Core's origin is the one it names. */
        fun beside(control: ControlService): KeepService = KeepService(control.keep) { control.services?.core.orEmpty() }.also {
            val origin = it.start()
            control.services = (control.services ?: WorkspaceDescriptorServices()).copy(keep = origin)
        }
    }
}
