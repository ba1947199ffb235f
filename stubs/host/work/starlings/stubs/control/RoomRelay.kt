// Stand-in for the LiveKit media server the app's calls join: a room relay, in memory, reached by
// the stand-in io.livekit.android Room over a WebSocket at "/rtc?access_token=<token>". Tokens are
// granted by the control service's routes (the lobby exchange, hosting); the relay tells each
// participant who is in the room, who joins, leaves or changes (attributes, published tracks), and
// passes data messages and text streams between them. Server-sent data (host.v1, moderation.v1) has no sender. No media.
package work.starlings.stubs.control

import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import work.starlings.contracts.wireJson

class RoomRelay {
    /** The transport side of one relay connection. */
    interface Peer {
        fun send(text: String)
        fun close()
    }

    /** What a token lets its holder be: who, in which room. */
    class Grant(
        val room: String,
        val identity: String,
        val name: String?,
        val metadata: String? = null,
        @Volatile var attributes: Map<String, String> = emptyMap(),
        @Volatile var tracks: Set<String> = emptySet(),
    )

    private class Member(val grant: Grant, val peer: Peer)

    private val grants = ConcurrentHashMap<String, Grant>()
    private val rooms = HashMap<String, LinkedHashMap<String, Member>>()

    fun grant(grant: Grant): String = UUID.randomUUID().toString().also { grants[it] = grant }

    /** Who is connected to [room] now, by identity. */
    fun identities(room: String): List<String> = synchronized(this) { rooms[room]?.keys?.toList().orEmpty() }

    /**
     * Joins [peer] with [token]; returns what to call with each text the peer sends, or null when
     * the token is unknown (the transport then closes). A second connection with the same identity
     * replaces the first.
     */
    fun open(token: String, peer: Peer): ((String?) -> Unit)? {
        val grant = grants[token] ?: return null
        val member = Member(grant, peer)
        synchronized(this) {
            val room = rooms.getOrPut(grant.room) { LinkedHashMap() }
            room.remove(grant.identity)?.let { leave(it, "DUPLICATE_IDENTITY") }
            peer.send(
                buildJsonObject {
                    put("type", "join")
                    put("participant", describe(grant))
                    put("others", buildJsonArray { room.values.forEach { add(describe(it.grant)) } })
                }.toString()
            )
            broadcast(grant.room, except = grant.identity) {
                put("type", "participant_joined"); put("participant", describe(grant))
            }
            room[grant.identity] = member
        }
        return { text -> if (text == null) closed(member) else receive(member, wireJson.parseToJsonElement(text).jsonObject) }
    }

    /** Data from the server itself, to everyone in [room], or only to [to]. */
    fun publish(room: String, topic: String, payload: ByteArray, to: String? = null) = synchronized(this) {
        broadcast(room, only = to) { put("type", "data"); put("topic", topic); put("payload", Base64.getEncoder().encodeToString(payload)) }
    }

    /** The attributes [identity] has in [room] now. */
    fun attributes(room: String, identity: String): Map<String, String> = synchronized(this) { rooms[room]?.get(identity)?.grant?.attributes.orEmpty() }

    /** Sets (or, with null, removes) attributes of [identity] in [room] and tells everyone. */
    fun setAttributes(room: String, identity: String, changes: Map<String, String?>) = synchronized(this) {
        val grant = rooms[room]?.get(identity)?.grant ?: return@synchronized
        grant.attributes = (grant.attributes + changes).filterValues { it != null }.mapValues { it.value!! }
        broadcast(room) { put("type", "participant_updated"); put("participant", describe(grant)) }
    }

    /** Publishes (or, with false, unpublishes) [identity]'s track of [source] (a Track.Source name), as a client elsewhere does, and tells everyone. */
    fun publishTrack(room: String, identity: String, source: String, on: Boolean = true) = synchronized(this) {
        val grant = rooms[room]?.get(identity)?.grant ?: return@synchronized
        grant.tracks = if (on) grant.tracks + source else grant.tracks - source
        broadcast(room) { put("type", "participant_updated"); put("participant", describe(grant)) }
    }

    /** Disconnects [identity] from [room] for [reason] (a DisconnectReason name). */
    fun remove(room: String, identity: String, reason: String = "PARTICIPANT_REMOVED") = synchronized(this) {
        rooms[room]?.remove(identity)?.let { leave(it, reason); left(it) }
    }

    /** Ends [room] for everyone in it. */
    fun close(room: String, reason: String = "ROOM_DELETED") = synchronized(this) {
        rooms.remove(room)?.values?.forEach { leave(it, reason) }
    }

    private fun receive(member: Member, message: JsonObject) = synchronized(this) {
        if (rooms[member.grant.room]?.get(member.grant.identity) !== member) return@synchronized
        when (message["type"]?.jsonPrimitive?.contentOrNull) {
            "data" -> broadcast(member.grant.room, except = member.grant.identity) {
                put("type", "data"); put("from", member.grant.identity)
                put("topic", message["topic"]?.jsonPrimitive?.contentOrNull); put("payload", message.getValue("payload").jsonPrimitive.content)
            }
            "text" -> broadcast(member.grant.room, except = member.grant.identity) {
                message.forEach { (key, value) -> put(key, value) }
                put("from", member.grant.identity)
            }
        }
    }

    private fun closed(member: Member) = synchronized(this) {
        val room = rooms[member.grant.room] ?: return@synchronized
        if (room[member.grant.identity] === member) {
            room.remove(member.grant.identity)
            left(member)
        }
    }

    private fun left(member: Member) = broadcast(member.grant.room) { put("type", "participant_left"); put("from", member.grant.identity) }

    private fun leave(member: Member, reason: String) {
        runCatching { member.peer.send(buildJsonObject { put("type", "leave"); put("reason", reason) }.toString()) }
        member.peer.close()
    }

    private fun broadcast(room: String, except: String? = null, only: String? = null, message: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) {
        val text = buildJsonObject(message).toString()
        rooms[room]?.values?.filter { it.grant.identity != except && (only == null || it.grant.identity == only) }?.forEach { runCatching { it.peer.send(text) } }
    }

    private fun describe(grant: Grant) = buildJsonObject {
        put("identity", grant.identity)
        put("name", grant.name)
        put("metadata", grant.metadata)
        putJsonObject("attributes") { grant.attributes.forEach { (key, value) -> put(key, value) } }
        putJsonArray("tracks") { grant.tracks.forEach { add(it) } }
    }
}
