package work.starlings.android.api

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import work.starlings.android.OwnerApi
import work.starlings.android.UpdateRecommendation
import work.starlings.android.support.Support
import work.starlings.contracts.ControlErrorCodeValue
import work.starlings.contracts.wireJson

/**
 * Client for the control service. A [Route] names the operation; the client
 * attaches credentials and the cached validators, sends with the retry policy,
 * renews the session once on refusal, reuses the cached body on a 304 and keeps
 * the snapshot cache in step with writes.
 */
class StarlingsClient(
    private val origin: String,
    private val session: OwnerSession,
    private val snapshots: SnapshotCache?,
    private val transport: HttpTransport = OkHttpTransport(),
    private val retry: RequestPolicy.Retry = RequestPolicy.retry,
    private val clientHeader: String = OwnerApi.clientHeader,
    private val onUpgrade: (required: Boolean, message: String?) -> Unit = { _, _ -> },
) {
    suspend fun <A> call(route: Route<A>): A {
        session.renewIfNeeded()
        val credentials = session.credentials() ?: throw StarlingsApiError.SignedOut(route.operation)

        // Snapshots are keyed by mailbox, so one account's cached answers are never served to
        // another.
        val mailbox = credentials.email
        // Without a usable key, no validators load and no if-none-match is sent.
        val snapshotKey = route.snapshotKey?.takeIf {
            snapshots != null && RequestPolicy.keeps(it, RequestPolicy.Client.ANDROID)
        }
        val validators = snapshotKey?.let { key -> snapshots?.load(mailbox, key) }

        var token = credentials.accessToken
        var response = send(build(route, token, validators?.etag), route.operation)
        // Only the owner_auth_required refusal renews the session, and only once per call; any
        // other 401 or 403 falls through to the failure below.
        if (isOwnerSessionRefusal(response)) {
            session.handleRejected()
            token = session.credentials()?.accessToken ?: throw StarlingsApiError.SessionRefused(route.operation)
            // A renewal that yields the same token would only be refused again, so the first
            // refusal is reported as the service's error.
            if (token == credentials.accessToken) {
                throw failure(response, route.operation)
            }
            response = send(build(route, token, validators?.etag), route.operation)
            if (isOwnerSessionRefusal(response)) {
                // A freshly renewed token that is still refused means the session cannot recover,
                // so it is expired before the error.
                session.expire()
                throw StarlingsApiError.SessionRefused(route.operation)
            }
        }

        val body: String
        val freshEtag: String?
        when {
            // A 304 reuses the cached body only when validators were loaded. A 304 without them is
            // not in 200..299 and is thrown as a failure.
            response.status == 304 && validators != null -> {
                body = validators.body
                // A 304 may omit the etag, so the one already cached stays.
                freshEtag = response.headers["etag"] ?: validators.etag
            }
            response.status in 200..299 -> {
                body = response.body
                freshEtag = response.headers["etag"]
            }
            else -> throw failure(response, route.operation)
        }
        // Decoding comes first, so a body that fails to decode throws before it can be saved as a
        // snapshot.
        val decoded = decode(route, body)
        if (snapshotKey != null) {
            snapshots?.save(mailbox, snapshotKey, body, freshEtag)
        }
        // Invalidation runs only after a successful decode, so a failed write leaves the cache
        // untouched.
        if (route.writes.isNotEmpty()) {
            snapshots?.invalidate(mailbox, route.writes.flatMap(RequestPolicy::invalidated))
        }
        return decoded
    }

    /** The last answer a route saved, decoded; an undecodable snapshot reads as
     *  nothing rather than an error. */
    fun <A> snapshot(route: Route<A>): Snapshot<A>? {
        val snapshotKey = route.snapshotKey
            ?.takeIf { RequestPolicy.keeps(it, RequestPolicy.Client.ANDROID) }
            ?: return null
        val mailbox = session.credentials()?.email ?: return null
        val validators = snapshots?.load(mailbox, snapshotKey) ?: return null
        // decode raises Undecodable, which runCatching turns into null here.
        val value = runCatching { decode(route, validators.body) }.getOrNull() ?: return null
        return Snapshot(value, validators.savedAtMs)
    }

    private fun <A> build(route: Route<A>, token: String, etag: String?): HttpRequest {
        // Each path segment is added under "api" and percent-encoded on its own.
        val url = route.path.fold(origin.toHttpUrl().newBuilder().addPathSegment("api")) { builder, segment ->
            builder.addPathSegment(segment)
        }.also { builder ->
            route.query.forEach { (name, value) -> builder.addQueryParameter(name, value) }
        }.build()
        val headers = buildMap {
            put("accept", "application/json")
            put("x-meet-client", clientHeader)
            put("authorization", "Bearer $token")
            if (route.body != null) put("content-type", "application/json")
            if (route.origin) put("origin", origin)
            if (etag != null) put("if-none-match", etag)
        }
        return HttpRequest(route.method, url.toString(), headers, route.body, route.timeoutSeconds ?: 15.0)
    }

    /** One send, re-sent while the retry policy allows it: after a connection
     *  failure or a status the policy retries, each after the policy's delay.
     *  The 304 reuse rule sits above this and sees only the settled answer. */
    private suspend fun send(request: HttpRequest, operation: String): HttpResponse {
        // Methods outside the retry policy get one send only. With extraAttempts 2, a retried
        // method gets up to 3 sends.
        var attemptsLeft = if (retry.appliesTo(request.method)) retry.extraAttempts else 0
        while (true) {
            var thrown: IOException? = null
            val response = try {
                transport.send(request)
            } catch (exception: IOException) {
                thrown = exception
                null
            }
            if (response != null) {
                val (required, message) = UpdateRecommendation.read(response.headers)
                // Runs for every response, including ones that are then retried.
                onUpgrade(required, message)
                if (attemptsLeft > 0 && retry.retries(response.status)) {
                    attemptsLeft--
                    pause()
                    continue
                }
                return response
            }
            // When attempts run out on a connection failure, the last IOException is carried in
            // the Offline error.
            if (attemptsLeft <= 0) {
                throw StarlingsApiError.Offline(operation, thrown!!)
            }
            attemptsLeft--
            pause()
        }
    }

    private suspend fun pause() {
        val seconds = retry.delaySeconds
        // Seconds become milliseconds: 0.25 gives 250 ms. Zero or less means no pause.
        if (seconds > 0.0) delay((seconds * 1000).toLong())
    }

    @Suppress("UNCHECKED_CAST")
    private fun <A> decode(route: Route<A>, body: String): A = try {
        when (val answer = route.answer) {
            is Answer.Wire<*> -> wireJson.decodeFromString(answer.serializer, body) as A
            is Answer.None -> Unit as A
            is Answer.Json -> Json.parseToJsonElement(body) as A
        }
    } catch (cause: IllegalArgumentException) {
        // Report the type the body should have decoded to.
        val transcribed = (route.answer as? Answer.Wire<*>)?.serializer?.descriptor?.serialName
            ?.substringAfterLast('.') ?: "JSON"
        throw StarlingsApiError.Undecodable(route.operation, transcribed)
    }

    private fun failure(response: HttpResponse, operation: String): StarlingsApiError.Service {
        val requestId = requestId(response)
        Support.noteRequestId(requestId)
        return StarlingsApiError.Service(
            operation,
            response.status,
            errorCode(response.body),
            requestId,
            errorMessage(response.body),
        )
    }

    data class Snapshot<A>(val value: A, val savedAtMs: Long)

    companion object {
        /**
         * A 401/403 carrying the `owner_auth_required` wire code: the session
         * must be renewed, as opposed to any other refusal.
         */
        fun isOwnerSessionRefusal(response: HttpResponse): Boolean =
            (response.status == 401 || response.status == 403) &&
                errorCode(response.body) == ControlErrorCodeValue.OWNER_AUTH_REQUIRED

        /** The `code` field of an error body, when it is a string. */
        fun errorCode(body: String): ControlErrorCodeValue? =
            errorField(body, "code")?.let { ControlErrorCodeValue(it) }

        fun errorMessage(body: String): String? = errorField(body, "error")

        /**
         * The request id from the `x-meet-request-id` header or the body's
         * `request_id`, whichever first is UUID-shaped, lowercased; null when
         * neither is.
         */
        fun requestId(response: HttpResponse): String? = listOfNotNull(
            response.headers["x-meet-request-id"],
            errorField(response.body, "request_id"),
        ).firstOrNull { UUID_SHAPE.matches(it) }?.lowercase()

        private val UUID_SHAPE = Regex(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
        )

        /** One string field of a JSON object body, or null when the body is not
         *  a JSON object or the field is missing or not a string. */
        private fun errorField(body: String, name: String): String? = runCatching {
            // jsonObject throws on a non-object body, and runCatching turns that into null.
            val field = Json.parseToJsonElement(body).jsonObject[name] ?: return@runCatching null
            field.jsonPrimitive.takeIf { it.isString }?.content
        }.getOrNull()
    }
}
