// Stand-in control service, the guest-call routes: a room's public card and its bookings, the
// lobby (knock, status, the lobby WebSocket, the exchange for LiveKit connection details, which
// point at the room relay) and the in-call routes (hand, chat images, link previews). In memory,
// answering in the contracts' wire format. Rooms, meetings and the host's decisions are made
// through open/start/decide, which the host routes and the launcher call.
package work.starlings.stubs.control

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import work.starlings.contracts.ConnectionDetails
import work.starlings.contracts.JoinRequest
import work.starlings.contracts.JoinRequestReceipt
import work.starlings.contracts.JoinStatusResponse
import work.starlings.contracts.LinkPreview
import work.starlings.contracts.LinkPreviewResponse
import work.starlings.contracts.LobbyExchangeRequest
import work.starlings.contracts.LobbyStatusMessage
import work.starlings.contracts.LobbyStatusValue
import work.starlings.contracts.LobbyWaitingMessage
import work.starlings.contracts.MeetingChatImageResponse
import work.starlings.contracts.PublicRoomResponse
import work.starlings.contracts.StarlingsMintedBookingProjection
import work.starlings.contracts.wireJson

class CallRoutes(private val origin: String, val relay: RoomRelay = RoomRelay()) {
    /** An answer: status, content type and body. */
    class Answer(val status: Int, val type: String, val body: ByteArray)

    class Room(val slug: String, val ownerName: String?, val internal: Boolean) {
        @Volatile var hostPresent = false
        @Volatile var meeting: Meeting? = null
        val requests = LinkedHashMap<String, Knock>()
        val bookings = ConcurrentHashMap<String, StarlingsMintedBookingProjection>()
    }

    class Meeting(val id: String, val livekitRoom: String, val startedAt: Long) {
        /** Who each artifact token was given to. */
        val artifacts = ConcurrentHashMap<String, String>()
        val images = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    }

    class Knock(val id: String, val lobbyToken: String, val request: JoinRequest) {
        @Volatile var status: LobbyStatusValue = LobbyStatusValue.WAITING
        val sockets = CopyOnWriteArrayList<RoomRelay.Peer>()
    }

    val rooms = ConcurrentHashMap<String, Room>()
    private val random = SecureRandom()
    private val http = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()

    fun open(slug: String, ownerName: String?, internal: Boolean = false): Room =
        rooms.getOrPut(slug) { Room(slug, ownerName, internal) }

    /** Starts a meeting in [slug]'s room with its host present. */
    fun start(slug: String): Meeting {
        val room = rooms.getValue(slug)
        val meeting = room.meeting ?: Meeting(hex(), "room-$slug-${hex().take(8)}", System.currentTimeMillis())
        room.meeting = meeting
        room.hostPresent = true
        return meeting
    }

    /** Lets a relay token and an artifact token be given to [identity] in [room]'s meeting. */
    fun connection(room: Room, identity: String, name: String?, metadata: String?, attributes: Map<String, String> = emptyMap()): ConnectionDetails {
        val meeting = room.meeting ?: start(room.slug)
        val artifact = hex()
        meeting.artifacts[artifact] = identity
        val token = relay.grant(RoomRelay.Grant(meeting.livekitRoom, identity, name, metadata, attributes))
        return ConnectionDetails(
            serverUrl = origin.replaceFirst("http", "ws"),
            participantToken = token,
            participantTokenExpiresAt = System.currentTimeMillis() + 6 * 3_600_000L,
            artifactToken = artifact,
            meetingId = meeting.id,
            livekitRoom = meeting.livekitRoom,
            startedAt = meeting.startedAt,
        )
    }

    /** The host's answer to a knock: admitted or rejected, pushed to the guest's lobby socket. */
    fun decide(slug: String, requestId: String, admit: Boolean) {
        val room = rooms.getValue(slug)
        synchronized(room) {
            val knock = room.requests.getValue(requestId)
            knock.status = if (admit) LobbyStatusValue.ADMITTED else LobbyStatusValue.REJECTED
            push(knock, LobbyStatusMessage(requestId = knock.id, status = knock.status))
            pushWaiting(room)
        }
    }

    /** The lobby socket of [requestId] opened with [token]; false refuses it. */
    fun socket(slug: String, requestId: String?, token: String?, peer: RoomRelay.Peer): Boolean {
        val knock = rooms[slug]?.let { room -> synchronized(room) { room.requests[requestId] } }
        if (knock == null || knock.lobbyToken != token) return false
        knock.sockets += peer
        return true
    }

    fun closed(peer: RoomRelay.Peer) = rooms.values.forEach { room ->
        synchronized(room) { room.requests.values.forEach { it.sockets -= peer } }
    }

    /** Answers a request under /api/rooms/, or null when no route here matches. */
    fun handle(method: String, path: String, query: (String) -> String?, header: (String) -> String?, body: ByteArray): Answer? {
        val parts = path.removePrefix("/api/rooms/").split('/')
        if (!path.startsWith("/api/rooms/") || parts.isEmpty()) return null
        val room = rooms[parts[0]] ?: return if (method == "GET" && parts.size == 1 || parts.getOrNull(1) == "join-requests") {
            error(404, "room_not_found", "No such room.")
        } else null
        val bearer = header("authorization")?.removePrefix("Bearer ")
        return when {
            method == "GET" && parts.size == 1 -> json(
                PublicRoomResponse.serializer(),
                PublicRoomResponse(room.slug, isInternal = room.internal, ownerName = room.ownerName, hostPresent = room.hostPresent),
            )
            method == "GET" && parts.size == 3 && parts[1] == "bookings" ->
                room.bookings[parts[2]]?.let { json(StarlingsMintedBookingProjection.serializer(), it) }
                    ?: error(404, "booking_not_found", "No such booking.")
            method == "POST" && parts.size == 2 && parts[1] == "join-requests" -> knock(room, body)
            parts.size >= 3 && parts[1] == "join-requests" -> {
                val knock = synchronized(room) { room.requests[parts[2]] } ?: return error(404, "request_not_found", "No such request.")
                when {
                    method == "GET" && parts.size == 3 ->
                        if (bearer != knock.lobbyToken) error(401, "lobby_credentials_invalid", "The lobby token is not valid.")
                        else json(JoinStatusResponse.serializer(), JoinStatusResponse(knock.status, waiting(room).toLong()))
                    method == "POST" && parts.size == 4 && parts[3] == "exchange" -> exchange(room, knock, body)
                    else -> null
                }
            }
            parts.size >= 4 && parts[1] == "meetings" -> {
                val meeting = room.meeting?.takeIf { it.id == parts[2] } ?: return error(404, "meeting_ended", "The meeting has ended.")
                val identity = meeting.artifacts[bearer] ?: return error(401, "artifact_token_invalid", "The meeting token is not valid.")
                inMeeting(method, parts.drop(3), meeting, identity, query, header, body, room)
            }
            else -> null
        }
    }

    private fun knock(room: Room, body: ByteArray): Answer {
        val request = runCatching { wireJson.decodeFromString(JoinRequest.serializer(), body.decodeToString()) }.getOrNull()
        if (request == null || request.name.isBlank()) return error(400, "invalid_request", "A name is needed to knock.")
        val knock = Knock(hex(), hex(), request)
        val waiting = synchronized(room) {
            room.requests[knock.id] = knock
            pushWaiting(room)
            waiting(room)
        }
        return json(JoinRequestReceipt.serializer(), JoinRequestReceipt(knock.id, knock.lobbyToken, knock.status, waiting.toLong()))
    }

    private fun exchange(room: Room, knock: Knock, body: ByteArray): Answer {
        val token = runCatching { wireJson.decodeFromString(LobbyExchangeRequest.serializer(), body.decodeToString()) }.getOrNull()?.lobbyToken
        if (token != knock.lobbyToken) return error(401, "lobby_credentials_invalid", "The lobby token is not valid.")
        return when (knock.status) {
            LobbyStatusValue.ADMITTED, LobbyStatusValue.JOINED -> {
                knock.status = LobbyStatusValue.JOINED
                val metadata = buildJsonObject {
                    knock.request.client?.let { put("client", wireJson.encodeToJsonElement(work.starlings.contracts.GuestClient.serializer(), it)) }
                    put("registered", false)
                }.toString()
                json(ConnectionDetails.serializer(), connection(room, "guest:${knock.id}", knock.request.name, metadata))
            }
            LobbyStatusValue.WAITING -> error(403, "guest_not_admitted", "The host has not let you in yet.")
            LobbyStatusValue.REMOVED -> error(403, "guest_removed", "You were removed from the meeting.")
            else -> error(410, "lobby_credentials_invalid", "This request is closed.")
        }
    }

    private fun inMeeting(
        method: String,
        rest: List<String>,
        meeting: Meeting,
        identity: String,
        query: (String) -> String?,
        header: (String) -> String?,
        body: ByteArray,
        room: Room,
    ): Answer? = when {
        method == "POST" && rest == listOf("hand") -> {
            val raised = wireJson.parseToJsonElement(body.decodeToString()).jsonObject["raised"]?.jsonPrimitive?.booleanOrNull == true
            relay.setAttributes(meeting.livekitRoom, identity, mapOf("hand" to System.currentTimeMillis().toString().takeIf { raised }))
            json(JsonObject.serializer(), buildJsonObject { put("raised", raised) })
        }
        method == "POST" && rest == listOf("chat-images") -> {
            val type = header("content-type")?.substringBefore(';')?.trim().orEmpty()
            if (!type.startsWith("image/") || body.isEmpty()) error(415, "unsupported_image", "Only images can be sent.")
            else {
                val id = hex()
                meeting.images[id] = type to body
                json(MeetingChatImageResponse.serializer(), MeetingChatImageResponse(id, "$origin/api/rooms/${room.slug}/meetings/${meeting.id}/chat-images/$id"))
            }
        }
        method == "GET" && rest.size == 2 && rest[0] == "chat-images" ->
            meeting.images[rest[1]]?.let { (type, bytes) -> Answer(200, type, bytes) } ?: error(404, "image_not_found", "No such image.")
        method == "GET" && rest == listOf("link-preview") -> preview(query("url"))
        else -> null
    }

    /** Reads the page at [url] for its title, description and picture. */
    private fun preview(url: String?): Answer {
        val page = url?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
            ?.let { runCatching { http.newCall(Request.Builder().url(it).build()).execute() }.getOrNull() }
            ?: return error(422, "preview_unavailable", "That link cannot be previewed.")
        val preview = page.use { response ->
            val type = response.header("content-type").orEmpty()
            if (!response.isSuccessful) return error(422, "preview_unavailable", "That link cannot be previewed.")
            if (type.startsWith("image/")) LinkPreview(url, imageUrl = url)
            else {
                val html = response.body.string().take(256 * 1024)
                fun meta(name: String) = Regex("<meta[^>]+(?:property|name)=[\"']$name[\"'][^>]+content=[\"']([^\"']*)", RegexOption.IGNORE_CASE)
                    .find(html)?.groupValues?.get(1)
                LinkPreview(
                    url,
                    title = meta("og:title") ?: Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim(),
                    description = meta("og:description") ?: meta("description"),
                    imageUrl = meta("og:image")?.let { response.request.url.resolve(it)?.toString() },
                )
            }
        }
        return json(LinkPreviewResponse.serializer(), LinkPreviewResponse(preview))
    }

    private fun waiting(room: Room) = room.requests.values.count { it.status == LobbyStatusValue.WAITING }

    private fun pushWaiting(room: Room) {
        val message = wireJson.encodeToString(LobbyWaitingMessage(waitingCount = waiting(room).toLong()))
        room.requests.values.filter { it.status == LobbyStatusValue.WAITING }.forEach { knock ->
            knock.sockets.forEach { runCatching { it.send(message) } }
        }
    }

    private fun push(knock: Knock, message: LobbyStatusMessage) {
        val text = wireJson.encodeToString(message)
        knock.sockets.forEach { runCatching { it.send(text) } }
    }

    private fun hex(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun <T> json(serializer: KSerializer<T>, value: T) =
        Answer(200, "application/json", wireJson.encodeToString(serializer, value).encodeToByteArray())

    private fun error(status: Int, code: String, sentence: String) = Answer(
        status,
        "application/json",
        buildJsonObject { put("error", sentence); put("code", code); put("request_id", UUID.randomUUID().toString()) }.toString().encodeToByteArray(),
    )
}
