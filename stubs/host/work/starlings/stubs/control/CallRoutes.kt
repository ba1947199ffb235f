/*
 * Stand-in control service, the guest-call routes: a room's public card and its bookings, the
 * lobby (knock, status, the lobby WebSocket, the exchange for LiveKit connection details, which
 * point at the room relay) and the in-call routes (hand, chat images, link previews), plus the
 * room relay's WebSocket at /rtc. In memory, in the contracts' wire format. A link's preview keeps
 * the page's picture and serves it from the service's own origin, where the app fetches pictures.
 * Every member has a room named after their address; a meeting starts in it when its host starts
 * one ([CallRooms.start], which hosting and the launcher call), and the host's answer to a knock is
 * [CallRooms.decide].
 */
package work.starlings.stubs.control

import java.security.SecureRandom
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import work.starlings.contracts.ConnectionDetails
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.GuestClient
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
import work.starlings.contracts.PublicRoomResponseYou
import work.starlings.contracts.StarlingsMintedBookingProjection
import work.starlings.contracts.wireJson
import work.starlings.stubs.control.ControlService.Call
import work.starlings.stubs.control.ControlService.Refused

/** The rooms, their lobbies and meetings, and the room relay the meetings' media would run on. */
class CallRooms(private val service: ControlService) {
    /** How the service reads the pages that links (in calls and threads) point at, for their previews (a test may trust its own https page). */
    @Volatile var previewReader: OkHttpClient = previews
    /** The pictures of the pages previewed, by id: content type and bytes. */
    val pictures = ConcurrentHashMap<String, Pair<String, ByteArray>>()

    class Room(val slug: String, val ownerName: String?, val internal: Boolean) {
        @Volatile var hostPresent = false
        @Volatile var meeting: Meeting? = null
        val knocks = LinkedHashMap<String, Knock>()
        val bookings = ConcurrentHashMap<String, StarlingsMintedBookingProjection>()
    }

    class Meeting(val id: String, val livekitRoom: String, val startedAt: Long) {
        /** Who each artifact token was given to. */
        val artifacts = ConcurrentHashMap<String, String>()
        val images = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    }

    class Knock(val id: String, val lobbyToken: String, val request: JoinRequest, val member: ControlService.Owner?) {
        @Volatile var status: LobbyStatusValue = LobbyStatusValue.WAITING
        val sockets = CopyOnWriteArrayList<RoomRelay.Peer>()
    }

    val relay = RoomRelay()
    private val rooms = ConcurrentHashMap<String, Room>()
    private val random = SecureRandom()

    /** [slug]'s room: a member's, or one opened with [open]; null when there is none. */
    fun room(slug: String): Room? = rooms[slug] ?: service.members.firstOrNull { roomSlug(it) == slug }
        ?.let { owner -> rooms.getOrPut(slug) { Room(slug, owner.name, false) } }

    fun open(slug: String, ownerName: String?, internal: Boolean = false): Room = rooms.getOrPut(slug) { Room(slug, ownerName, internal) }

    /** Starts a meeting in [slug]'s room with its host present, or returns the one running. */
    fun start(slug: String): Meeting {
        val room = room(slug) ?: throw Refused(404, ControlErrorCodeValue.ROOM_NOT_FOUND, "No such room.")
        room.hostPresent = true
        return room.meeting ?: Meeting(hex(), "room-$slug-${hex().take(8)}", System.currentTimeMillis()).also { room.meeting = it }
    }

    /** Lets [identity] into [room]'s meeting: a relay token and an artifact token, as connection details. */
    fun connection(room: Room, identity: String, name: String?, metadata: String?, attributes: Map<String, String> = emptyMap()): ConnectionDetails {
        val meeting = start(room.slug)
        val artifact = hex()
        meeting.artifacts[artifact] = identity
        return ConnectionDetails(
            serverUrl = service.origin.replaceFirst("http", "ws"),
            participantToken = relay.grant(RoomRelay.Grant(meeting.livekitRoom, identity, name, metadata, attributes)),
            participantTokenExpiresAt = System.currentTimeMillis() + 6 * 3_600_000L,
            artifactToken = artifact,
            meetingId = meeting.id,
            livekitRoom = meeting.livekitRoom,
            startedAt = meeting.startedAt,
        )
    }

    /** The host's answer to a knock, pushed to the guest's lobby socket. */
    fun decide(slug: String, requestId: String, admit: Boolean) {
        val room = rooms.getValue(slug)
        synchronized(room) {
            val knock = room.knocks.getValue(requestId)
            knock.status = if (admit) LobbyStatusValue.ADMITTED else LobbyStatusValue.REJECTED
            val text = wireJson.encodeToString(LobbyStatusMessage.serializer(), LobbyStatusMessage(requestId = knock.id, status = knock.status))
            knock.sockets.forEach { runCatching { it.send(text) } }
            pushWaiting(room)
        }
    }

    /** The knocks still waiting in [slug]'s room, oldest first. */
    fun waiting(slug: String): List<Knock> = rooms[slug]?.let { room -> synchronized(room) { room.knocks.values.filter { it.status == LobbyStatusValue.WAITING } } }.orEmpty()

    internal fun knock(room: Room, request: JoinRequest, member: ControlService.Owner?): Knock = synchronized(room) {
        Knock(hex(), hex(), request, member).also {
            room.knocks[it.id] = it
            pushWaiting(room)
        }
    }

    internal fun pushWaiting(room: Room) {
        val waiting = room.knocks.values.filter { it.status == LobbyStatusValue.WAITING }
        val text = wireJson.encodeToString(LobbyWaitingMessage.serializer(), LobbyWaitingMessage(waitingCount = waiting.size.toLong()))
        waiting.forEach { knock -> knock.sockets.forEach { runCatching { it.send(text) } } }
    }

    internal fun hex(): String = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}

private val allRooms = WeakHashMap<ControlService, CallRooms>()

/** This service's call rooms. */
val ControlService.calls: CallRooms get() = synchronized(allRooms) { allRooms.getOrPut(this) { CallRooms(this) } }

private val previews = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()

internal fun ControlService.callRoutes() {
    val calls = calls
    fun room(call: Call) = calls.room(call.param("room")) ?: throw Refused(404, ControlErrorCodeValue.ROOM_NOT_FOUND, "No such room.")
    fun knock(call: Call): Pair<CallRooms.Room, CallRooms.Knock> {
        val room = room(call)
        val knock = synchronized(room) { room.knocks[call.param("id")] }
            ?: throw Refused(404, ControlErrorCodeValue.REQUEST_NOT_FOUND, "No such request.")
        return room to knock
    }
    fun meeting(call: Call): Pair<CallRooms.Meeting, String> {
        val meeting = room(call).meeting?.takeIf { it.id == call.param("meeting") }
            ?: throw Refused(404, ControlErrorCodeValue.MEETING_ENDED, "The meeting has ended.")
        val identity = meeting.artifacts[call.headers["authorization"]?.removePrefix("Bearer ")]
            ?: throw Refused(401, ControlErrorCodeValue.ARTIFACT_DENIED, "The meeting token is not valid.")
        return meeting to identity
    }
    fun socket(accept: (RoomRelay.Peer) -> ((String?) -> Unit)?): MockResponse {
        var receive: ((String?) -> Unit)? = null
        return MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val peer = object : RoomRelay.Peer {
                    override fun send(text: String) { webSocket.send(text) }
                    override fun close() { webSocket.close(1000, null) }
                }
                receive = accept(peer) ?: run { webSocket.close(1008, "refused"); null }
            }
            override fun onMessage(webSocket: WebSocket, text: String) { receive?.invoke(text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { receive?.invoke(null) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { receive?.invoke(null) }
        }).build()
    }

    route("GET", "/api/rooms/{room}", owner = false) { call ->
        val room = room(call)
        json(
            PublicRoomResponse.serializer(),
            PublicRoomResponse(room.slug, isInternal = room.internal, ownerName = room.ownerName, hostPresent = room.hostPresent, you = call.owner?.let { PublicRoomResponseYou(it.name, it.email) }),
        )
    }
    route("GET", "/api/rooms/{room}/bookings/{token}", owner = false) { call ->
        val booking = room(call).bookings[call.param("token")] ?: throw Refused(404, ControlErrorCodeValue.LINK_EXPIRED, "That booking is no longer valid.")
        json(StarlingsMintedBookingProjection.serializer(), booking)
    }
    route("POST", "/api/rooms/{room}/join-requests", owner = false) { call ->
        val request = call.read(JoinRequest.serializer())
        if (request.name.isBlank()) throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "A name is needed to knock.")
        val room = room(call)
        val knock = calls.knock(room, request, call.owner)
        json(JoinRequestReceipt.serializer(), JoinRequestReceipt(knock.id, knock.lobbyToken, knock.status, calls.waiting(room.slug).size.toLong()))
    }
    route("GET", "/api/rooms/{room}/join-requests/{id}", owner = false) { call ->
        val (room, knock) = knock(call)
        if (call.headers["authorization"] != "Bearer ${knock.lobbyToken}") throw Refused(401, ControlErrorCodeValue.LOBBY_CREDENTIALS_INVALID, "The lobby token is not valid.")
        json(JoinStatusResponse.serializer(), JoinStatusResponse(knock.status, calls.waiting(room.slug).size.toLong()))
    }
    route("POST", "/api/rooms/{room}/join-requests/{id}/exchange", owner = false) { call ->
        val (room, knock) = knock(call)
        if (call.read(LobbyExchangeRequest.serializer()).lobbyToken != knock.lobbyToken) {
            throw Refused(401, ControlErrorCodeValue.LOBBY_CREDENTIALS_INVALID, "The lobby token is not valid.")
        }
        when (knock.status) {
            LobbyStatusValue.ADMITTED, LobbyStatusValue.JOINED -> {
                knock.status = LobbyStatusValue.JOINED
                val metadata = buildJsonObject {
                    knock.request.client?.let { put("client", wireJson.encodeToJsonElement(GuestClient.serializer(), it)) }
                    put("registered", knock.member != null)
                }.toString()
                val identity = knock.member?.email ?: "guest:${knock.id}"
                json(ConnectionDetails.serializer(), calls.connection(room, identity, knock.request.name, metadata))
            }
            LobbyStatusValue.WAITING -> throw Refused(403, ControlErrorCodeValue.GUEST_NOT_ADMITTED, "The host has not let you in yet.")
            LobbyStatusValue.REMOVED -> throw Refused(403, ControlErrorCodeValue.GUEST_REMOVED, "You were removed from the meeting.")
            else -> throw Refused(410, ControlErrorCodeValue.LOBBY_CREDENTIALS_INVALID, "This request is closed.")
        }
    }
    route("GET", "/api/rooms/{room}/lobby/socket", owner = false) { call ->
        val room = room(call)
        val knock = synchronized(room) { room.knocks[call.query("request_id")] }?.takeIf { it.lobbyToken == call.query("token") }
            ?: throw Refused(401, ControlErrorCodeValue.LOBBY_CREDENTIALS_INVALID, "The lobby token is not valid.")
        socket { peer ->
            knock.sockets += peer
            { text -> if (text == null) knock.sockets -= peer }
        }
    }
    route("GET", "/rtc", owner = false) { call ->
        val token = call.query("access_token") ?: throw Refused(401, null, "No access token.")
        socket { peer -> calls.relay.open(token, peer) }
    }
    route("POST", "/api/rooms/{room}/meetings/{meeting}/hand", owner = false) { call ->
        val (meeting, identity) = meeting(call)
        val raised = wireJson.parseToJsonElement(call.body).jsonObject["raised"]?.jsonPrimitive?.booleanOrNull == true
        calls.relay.setAttributes(meeting.livekitRoom, identity, mapOf("hand" to System.currentTimeMillis().toString().takeIf { raised }))
        json(JsonObject.serializer(), buildJsonObject { put("raised", raised) })
    }
    route("GET", "/brand/background.png", owner = false) {
        val picture = backgroundPicture ?: throw Refused(404, ControlErrorCodeValue.REQUEST_NOT_FOUND, "No background picture.")
        MockResponse.Builder().setHeader("content-type", "image/png").body(Buffer().write(picture)).build()
    }
    route("POST", "/api/rooms/{room}/meetings/{meeting}/chat-images", owner = false) { call ->
        val (meeting, _) = meeting(call)
        val type = call.headers["content-type"]?.substringBefore(';')?.trim().orEmpty()
        if (!type.startsWith("image/") || call.bytes.isEmpty()) throw Refused(415, ControlErrorCodeValue.INVALID_REQUEST, "Only images can be sent.")
        val id = calls.hex()
        meeting.images[id] = type to call.bytes
        json(MeetingChatImageResponse.serializer(), MeetingChatImageResponse(id, "$origin${call.url.encodedPath}/$id"))
    }
    route("GET", "/api/rooms/{room}/meetings/{meeting}/chat-images/{id}", owner = false) { call ->
        val (type, bytes) = meeting(call).first.images[call.param("id")] ?: throw Refused(404, ControlErrorCodeValue.REQUEST_NOT_FOUND, "No such image.")
        MockResponse.Builder().setHeader("content-type", type).body(Buffer().write(bytes)).build()
    }
    route("GET", "/api/rooms/{room}/meetings/{meeting}/link-preview", owner = false) { call ->
        meeting(call)
        val url = call.query("url")?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
            ?: throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "That is not a web link.")
        json(LinkPreviewResponse.serializer(), LinkPreviewResponse(preview(url, calls.previewReader)))
    }
    route("GET", "/api/link-preview/pictures/{id}", owner = false) { call ->
        val (type, bytes) = calls.pictures[call.param("id")] ?: throw Refused(404, ControlErrorCodeValue.REQUEST_NOT_FOUND, "No such picture.")
        MockResponse.Builder().setHeader("content-type", type).body(Buffer().write(bytes)).build()
    }
}

/** What the page at [url] says about itself: its title, description and picture (kept, and served from this service's origin). */
internal fun ControlService.preview(url: String, reader: OkHttpClient = previews): LinkPreview = runCatching {
    fun picture(response: Response): String? = calls.hex().takeIf { response.isSuccessful }
        ?.also { calls.pictures[it] = response.header("content-type").orEmpty() to response.body.bytes() }?.let { "$origin/api/link-preview/pictures/$it" }
    reader.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) return@use null
        if (response.header("content-type").orEmpty().startsWith("image/")) return@use LinkPreview(url, imageUrl = picture(response))
        val html = response.body.string().take(256 * 1024)
        fun meta(name: String) = Regex("<meta[^>]+(?:property|name)=[\"']$name[\"'][^>]+content=[\"']([^\"']*)", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)
        LinkPreview(
            url,
            title = meta("og:title") ?: Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim(),
            description = meta("og:description") ?: meta("description"),
            imageUrl = meta("og:image")?.let { response.request.url.resolve(it) }?.let { runCatching { reader.newCall(Request.Builder().url(it).build()).execute().use(::picture) }.getOrNull() },
            imageAlt = meta("og:image:alt"),
        )
    }
}.getOrNull() ?: throw Refused(422, ControlErrorCodeValue.INVALID_REQUEST, "That link cannot be previewed.")
