/*
 * Stand-in for the Starlings control service, the app's own backend (`{origin}/api/...` and
 * `/.well-known/meet`). A small working server on 127.0.0.1 (okhttp's mockwebserver3 with a
 * dispatcher answering from memory), port chosen at start, answering in the contracts' wire format
 * (wireJson) and error format ({"error", "code", "request_id"}). Sign-in is a plain stand-in: see
 * AuthRoutes. Each area adds the routes its jobs call in its own file <Area>Routes.kt, as an
 * extension `fun ControlService.<area>Routes()` registered with one line in `init` below.
 *
 * In-process: `val control = ControlService(); val origin = control.start(); ... control.stop()`.
 * From the command line: main() below prints the origin and serves until killed.
 */
package work.starlings.stubs.control

import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers
import okhttp3.HttpUrl
import work.starlings.contracts.ControlErrorBody
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.WorkspaceDescriptorBrand
import work.starlings.contracts.WorkspaceDescriptorServices
import work.starlings.contracts.wireJson

class ControlService {
    /** A workspace member who can sign in. */
    data class Owner(val sub: String, val email: String, val name: String)

    /** One request as a route sees it: [params] holds the `{name}` segments of its pattern. */
    class Call(
        val method: String,
        val url: HttpUrl,
        val params: Map<String, String>,
        val headers: Headers,
        val body: String,
        /** The signed-in owner whose bearer came with the request; null when none was valid. */
        val owner: Owner?,
        /** The device that owner's bearer was issued to. */
        val deviceId: String?,
        /** The body's raw bytes (uploads that aren't text). */
        val bytes: ByteArray = body.toByteArray(),
    ) {
        fun param(name: String): String = params.getValue(name)
        fun query(name: String): String? = url.queryParameter(name)

        /** The body decoded as [serializer]; a body that doesn't decode is refused with 400. */
        fun <T> read(serializer: KSerializer<T>): T = try {
            wireJson.decodeFromString(serializer, body)
        } catch (e: SerializationException) {
            throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "The request body is not a ${serializer.descriptor.serialName.substringAfterLast('.')}")
        } catch (e: IllegalArgumentException) {
            throw Refused(400, ControlErrorCodeValue.INVALID_REQUEST, "The request body is not a ${serializer.descriptor.serialName.substringAfterLast('.')}")
        }

        /** The signed-in owner; routes registered with `owner = true` always have one. */
        val signedIn: Owner get() = owner ?: throw Refused(401, ControlErrorCodeValue.OWNER_AUTH_REQUIRED, "Sign in again")
    }

    /** Thrown by a route to answer with the error format. */
    class Refused(val status: Int, val code: ControlErrorCodeValue?, message: String) : Exception(message)

    private class Entry(val method: String, val pattern: List<String>, val owner: Boolean, val answer: (Call) -> MockResponse)

    private val server = MockWebServer()
    private val routes = mutableListOf<Entry>()
    private val lock = Any()

    /** Seconds added to the real clock: tests move the service's time forward with [advance]. */
    @Volatile var offsetSeconds = 0L

    /** How long an access token lives, in seconds; the app renews when less than an hour is left. */
    @Volatile var accessTtlSeconds = 2 * 3600L

    /**
     * The next this many requests get a garbled status line instead of an answer: the client sees
     * an I/O failure, as when the connection drops, which okhttp itself doesn't retry.
     */
    @Volatile var dropNext = 0

    /** The workspace's members; sign-in signs in as [signInAs]. */
    val members = mutableListOf(Owner("owner-robin", "robin@org.example", "Robin Starling"))
    @Volatile var signInAs: Owner = members.first()

    /** Where `/.well-known/meet` points services.core and services.keep: set by the host once those stand-ins run. */
    @Volatile var services: WorkspaceDescriptorServices? = null

    /** The workspace's branding in `/.well-known/meet`, and the meeting-background picture it may name (served at /brand/background.png). */
    @Volatile var brand = WorkspaceDescriptorBrand()
    @Volatile var backgroundPicture: ByteArray? = null

    /** The owners' signed-in devices and their tokens. */
    val sessions = OwnerSessions(this)

    init {
        authRoutes()
        calendarRoutes()
        callRoutes()
        homeRoutes()
        hostRoutes()
        leadRoutes()
        subjectPageRoutes()
    }

    val work = workRoutes()
    val shell = shellRoutes()
    val team = teamRoutes()
    val settings = settingsRoutes()
    val keep = keepRoutes()
    val core = coreRoutes()
    val overview = overviewRoutes()
    val history = historyRoutes()
    val contacts = contactsRoutes(work)
    val docs = docsRoutes()

    val origin: String get() = "http://127.0.0.1:${server.port}"

    fun nowSeconds(): Long = System.currentTimeMillis() / 1000 + offsetSeconds

    fun advance(seconds: Long) {
        offsetSeconds += seconds
    }

    /** Starts on 127.0.0.1 at a free port and returns the origin, e.g. `http://127.0.0.1:41234`. */
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
        return origin
    }

    fun stop() = server.close()

    /**
     * Registers a route. [pattern] is the whole path, e.g. `/api/rooms/{room}/meetings/{id}`; with
     * [owner] the request must carry a valid owner bearer, else it is refused with 401
     * owner_auth_required.
     */
    fun route(method: String, pattern: String, owner: Boolean = true, answer: (Call) -> MockResponse) {
        routes += Entry(method, pattern.trim('/').split('/'), owner, answer)
    }

    /** A JSON answer in the wire format. */
    fun <T> json(serializer: KSerializer<T>, value: T, status: Int = 200): MockResponse =
        MockResponse.Builder().code(status).setHeader("content-type", "application/json")
            .body(wireJson.encodeToString(serializer, value)).build()

    /** An answer with no body. */
    fun empty(status: Int = 204): MockResponse = MockResponse.Builder().code(status).build()

    private fun error(status: Int, code: ControlErrorCodeValue?, message: String, requestId: String): MockResponse =
        json(ControlErrorBody.serializer(), ControlErrorBody(message, code, requestId), status)

    private fun answer(request: RecordedRequest): MockResponse {
        if (dropNext > 0) {
            dropNext--
            return MockResponse.Builder().status("HTTP/1.1 dropped").build()
        }
        val requestId = UUID.randomUUID().toString()
        val url = request.url
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        val response = synchronized(lock) {
            try {
                val (entry, params) = routes.firstNotNullOfOrNull { entry ->
                    match(entry.pattern, segments)?.takeIf { entry.method == request.method }?.let { entry to it }
                } ?: throw Refused(404, null, "No route for ${request.method} ${url.encodedPath}")
                val token = request.headers["authorization"]?.removePrefix("Bearer ")
                val holder = token?.let(sessions::holder)
                if (entry.owner && holder == null) {
                    throw Refused(401, ControlErrorCodeValue.OWNER_AUTH_REQUIRED, "Sign in again")
                }
                val call = Call(request.method, url, params, request.headers, request.body?.utf8().orEmpty(), holder?.first, holder?.second, request.body?.toByteArray() ?: ByteArray(0))
                entry.answer(call)
            } catch (refusal: Refused) {
                error(refusal.status, refusal.code, refusal.message.orEmpty(), requestId)
            }
        }
        return validated(response, request).newBuilder().setHeader("x-meet-request-id", requestId)
            .apply { shell.upgradeHeaders(request.headers["x-meet-client"]).forEach { (name, value) -> setHeader(name, value) } }
            .build()
    }

    /** A GET answered 2xx carries an etag of its body; a request already holding it gets a bodiless 304. */
    private fun validated(response: MockResponse, request: RecordedRequest): MockResponse {
        if (request.method != "GET" || response.code !in 200..299) return response
        val body = okio.Buffer().also { response.body?.writeTo(it) }.readByteString()
        val etag = "\"" + body.sha256().hex().take(32) + "\""
        if (request.headers["if-none-match"] == etag) return MockResponse.Builder().code(304).setHeader("etag", etag).build()
        return response.newBuilder().body(okio.Buffer().write(body)).setHeader("etag", etag).build()
    }

    private fun match(pattern: List<String>, segments: List<String>): Map<String, String>? {
        if (pattern.size != segments.size) return null
        val params = mutableMapOf<String, String>()
        for ((want, got) in pattern.zip(segments)) {
            when {
                want.startsWith("{") && want.endsWith("}") -> params[want.substring(1, want.length - 1)] = got
                want != got -> return null
            }
        }
        return params
    }

    companion object {
        /** Base64url without padding, as JWTs and PKCE use it. */
        fun base64Url(bytes: ByteArray): String = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun sha256(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
    }
}

/** Runs the stand-in from the command line: `[port]`, prints its origin, serves until killed. */
fun main(args: Array<String>) {
    val control = ControlService()
    println(control.start(args.firstOrNull()?.toInt() ?: 0))
    Thread.currentThread().join()
}
