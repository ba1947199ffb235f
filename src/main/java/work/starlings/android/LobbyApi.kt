/*
 * Talks to a rooms server at origin over HTTP and one WebSocket on behalf of a guest waiting to
 * enter a room. The guest reads the room card, then knocks and gets a Knock. Its requestId and
 * lobbyToken key the later status polls, the live lobby socket and the exchange for connection
 * details. In-meeting calls (hand raising, link previews, chat images) carry an artifact token as
 * bearer instead. Every request/response call except the two image downloads goes through send,
 * which runs the blocking call on the IO dispatcher and turns a non-2xx reply into ApiError.
 */
package work.starlings.android

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import work.starlings.contracts.LinkPreview
import work.starlings.contracts.LinkPreviewResponse
import work.starlings.contracts.MeetingChatImageResponse
import work.starlings.contracts.StarlingsMintedBookingProjection
import work.starlings.contracts.wireJson

/**
 * Guest lobby API client - knock, watch, and exchange for connection
 * details.
 */
class LobbyApi(val origin: String) {
    /**
     * One client serves every request and the socket, so all of them share its connection pool and
     * dispatcher.
     */
    val http = OkHttpClient()
    /**
     * Decoding tolerates fields the client does not model. With explicitNulls off, null properties
     * are left out when encoding and absent nullable ones decode as null. Booking, link-preview
     * and chat-image replies use the shared wireJson instead.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val jsonType = "application/json".toMediaType()

    /** The room's public identity card. Returns null on a 404 so the
     *  caller can tell a dead room apart from a bad network. When
     *  [member] is given, it is sent as the bearer token. */
    suspend fun room(slug: String, member: String? = null): PublicRoom? {
        return try {
            val req = Request.Builder().url("$origin/api/rooms/$slug")
                .bearer(member).get().build()
            PublicRoom.decode(send(req))
        } catch (e: ApiError) {
            // Other statuses, and IO failures from send, propagate unchanged.
            if (e.status == 404) null else throw e
        }
    }

    /** Minted-booking invite token, public by URL.
        A 404 yields [BookingInvite.EXPIRED]; any other failure yields null. */
    suspend fun booking(slug: String, token: String): StarlingsMintedBookingProjection? = try {
        // URLEncoder is form-style, so spaces become "+". These are rewritten for a path segment:
        // "a b" gives "a+b", then "a%20b". A literal "+" in the token was already encoded as
        // "%2B", so it is unaffected.
        val encoded = URLEncoder.encode(token, Charsets.UTF_8).replace("+", "%20")
        val request = Request.Builder()
            .url("$origin/api/rooms/$slug/bookings/$encoded")
            .get()
            .build()
        wireJson.decodeFromString(StarlingsMintedBookingProjection.serializer(), send(request))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (invite: ApiError) {
        if (invite.status == 404) BookingInvite.EXPIRED else null
    } catch (_: Exception) {
        null
    }

    /** Knock for entry. */
    suspend fun knock(slug: String, body: JoinRequestBody,
                      member: String? = null): Knock {
        val encoded = json.encodeToString(JoinRequestBody.serializer(), body)
        // post adds the Origin header, and member becomes the bearer only when non-null.
        return json.decodeFromString(Knock.serializer(), post("/api/rooms/$slug/join-requests", encoded, member))
    }

    /**
     * A null token leaves the builder untouched, so the request goes out without Authorization.
     */
    private fun Request.Builder.bearer(member: String?): Request.Builder =
        if (member == null) this else header("Authorization", "Bearer $member")

    /** Poll-grade status. */
    suspend fun status(slug: String, knock: Knock): LobbyStatus {
        // Polling authenticates with the lobby token from the knock. As a direct GET it carries no
        // Origin header, unlike calls made through post.
        val req = Request.Builder()
            .url("$origin/api/rooms/$slug/join-requests/${knock.requestId}")
            .header("Authorization", "Bearer ${knock.lobbyToken}")
            .get().build()
        return json.decodeFromString(LobbyStatus.serializer(), send(req))
    }

    /** Exchange the token for connection details. */
    suspend fun exchange(slug: String, knock: Knock): ConnectionDetails {
        // Here the lobby token travels in the JSON body, and post is called without a bearer.
        val body = json.encodeToString(ExchangeBody.serializer(), ExchangeBody(knock.lobbyToken))
        return json.decodeFromString(
            ConnectionDetails.serializer(),
            post("/api/rooms/$slug/join-requests/${knock.requestId}/exchange", body)
        )
    }

    /** Live lobby socket. Goes out with an `Origin` header. */
    fun socket(
        slug: String,
        knock: Knock,
        onStatus: (status: String?, waitingCount: Int?) -> Unit,
        onClosed: () -> Unit
    ): WebSocket {
        val ws = origin.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        val req = Request.Builder()
            .url("$ws/api/rooms/$slug/lobby/socket?request_id=${knock.requestId}&token=${knock.lobbyToken}")
            .header("Origin", origin)
            .build()
        return http.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Only lobby.status and lobby.waiting messages are handled.
                val obj = runCatching { json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return
                // Text that does not parse as a JSON object is dropped, and other message types
                // fall through. waiting_count is read from the primitive's text, so 3 and "3" both
                // give 3, and a non-numeric value gives null.
                when (obj["type"]?.jsonPrimitive?.content) {
                    "lobby.status" -> onStatus(obj["status"]?.jsonPrimitive?.content, null)
                    "lobby.waiting" -> onStatus(null, obj["waiting_count"]?.jsonPrimitive?.content?.toIntOrNull())
                }
            }
            // Failure and a normal close both report through the same onClosed, with no detail
            // passed on. Listener callbacks run on OkHttp's thread, not the caller's.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onClosed()
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onClosed()
        })
    }

    /**
     * Interpolating the Boolean yields {"raised":true} or {"raised":false}. The reply body is
     * discarded, but a non-2xx status still throws ApiError from send.
     */
    suspend fun setHand(slug: String, meetingId: String, artifactToken: String, raised: Boolean) {
        val req = Request.Builder()
            .url("$origin/api/rooms/$slug/meetings/$meetingId/hand")
            .header("Authorization", "Bearer $artifactToken")
            .post("{\"raised\":$raised}".toRequestBody(jsonType))
            .build()
        send(req)
    }

    /** Server-side preview of [link]. */
    suspend fun linkPreview(
        slug: String,
        meetingId: String,
        artifactToken: String,
        link: String
    ): LinkPreview {
        // addQueryParameter percent-encodes link, so its own "?" and "&" stay inside the single
        // url value. toHttpUrl throws IllegalArgumentException if the assembled string is not a
        // valid URL.
        val url = "$origin/api/rooms/$slug/meetings/$meetingId/link-preview"
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("url", link)
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $artifactToken")
            .get()
            .build()
        return wireJson.decodeFromString(LinkPreviewResponse.serializer(), send(request)).preview
    }

    suspend fun uploadChatImage(
        slug: String,
        meetingId: String,
        artifactToken: String,
        data: ByteArray,
        contentType: String
    ): MeetingChatImageResponse {
        // The bytes are sent raw with the caller's type. toMediaType throws
        // IllegalArgumentException for a malformed contentType before any request is made.
        val request = Request.Builder()
            .url("$origin/api/rooms/$slug/meetings/$meetingId/chat-images")
            .header("Authorization", "Bearer $artifactToken")
            .post(data.toRequestBody(contentType.toMediaType()))
            .build()
        return wireJson.decodeFromString(MeetingChatImageResponse.serializer(), send(request))
    }

    suspend fun chatImage(
        slug: String,
        meetingId: String,
        artifactToken: String,
        id: String
    ): ByteArray? = withContext(Dispatchers.IO) {
        // Everything runs inside runCatching, so error statuses and IO failures come back as null
        // rather than ApiError.
        runCatching {
            val request = Request.Builder()
                .url("$origin${MeetingChatImage.path(slug, meetingId, id)}")
                .header("Authorization", "Bearer $artifactToken")
                .get()
                .build()
            http.newCall(request).execute().use { response ->
                val body = response.body
                // contentLength is -1 when the server sends no length, which passes this check and
                // leaves the size test to the bounded read below.
                if (!response.isSuccessful || body == null || body.contentLength() > MeetingChatImage.MAX_BYTES) {
                    return@use null
                }
                // Read at most one byte past the 8 MiB cap to detect oversize bodies.
                val source = body.source()
                source.request(8_388_608L + 1)
                // request stops early at end of stream, so a short body is wholly buffered and
                // readByteArray returns exactly it.
                if (source.buffer.size > MeetingChatImage.MAX_BYTES) null else source.readByteArray()
            }
        }.getOrNull()
    }

    suspend fun previewImage(imageUrl: String): ByteArray? = withContext(Dispatchers.IO) {
        if (!imageUrl.startsWith("$origin/")) return@withContext null
        runCatching {
            // A plain GET with no Authorization header, unlike the other meeting calls.
            http.newCall(Request.Builder().url(imageUrl).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null ||
                    body.contentLength() > 2_097_152L
                ) return@use null
                // Read at most one byte past the 2 MiB cap to detect oversize bodies.
                val source = body.source()
                // Buffers up to the cap plus one byte, so a buffer larger than the cap marks the
                // body as oversize without reading the rest.
                source.request(2_097_152L + 1)
                if (source.buffer.size > 2_097_152L) null else source.readByteArray()
            }
        }.getOrNull()
    }

    /**
     * Every POST carries the Origin header; GETs built elsewhere go straight to send without it.
     */
    private suspend fun post(path: String, body: String, bearer: String? = null): String {
        val req = Request.Builder()
            .url("$origin$path")
            .header("Origin", origin)
            .bearer(bearer)
            .post(body.toRequestBody(jsonType))
            .build()
        return send(req)
    }

    /**
     * The body is read fully into a string before the status check so an error body can be parsed
     * for its code. A missing body becomes "", and use closes the response either way.
     */
    private suspend fun send(req: Request): String = withContext(Dispatchers.IO) {
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The status is kept alongside the server's error "code", so callers can branch on
            // 404 and the like.
            if (!resp.isSuccessful) throw ApiError(resp.code, errorCode(text))
            text
        }
    }

    /**
     * Yields null for any body that is not a JSON object with a "code" primitive.
     */
    private fun errorCode(text: String): String? = runCatching {
        (json.parseToJsonElement(text) as JsonObject)["code"]?.jsonPrimitive?.content
    }.getOrNull()
}
