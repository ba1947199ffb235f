package work.starlings.android.workspace.team

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import work.starlings.android.OwnerAccount
import work.starlings.android.OwnerApi
import work.starlings.android.Workspaces
import work.starlings.android.api.Route
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.api.StarlingsClient
import work.starlings.contracts.wireJson

/**
 * Loads and uploads Team media through the workspace API. Every helper goes
 * through `send`: the session is renewed if needed, and a 401 refreshes once
 * and retries once; if the refresh yields no new credential the request fails
 * with `SessionRefused`.
 */
class TeamMedia(
    private val account: OwnerAccount,
    internal val origin: String = Workspaces.active.apiOrigin,
) {
    /** Fetches an API route's raw bytes; null on any failure. */
    suspend fun bytes(route: Route<Unit>, maxBytes: Long): ByteArray? =
        runCatching {
            // Every failure becomes null, including signed-out, refused and offline errors.
            send(route, null, null).use { response -> if (response.isSuccessful) response.bounded(maxBytes) else null }
        }.getOrNull()

    /**
     * `bytes` for callers that need a failure reason: the same one-refresh
     * retry through `send`, throwing structured errors (signed out, offline,
     * service) instead of one nil for every cause, capped at `maxBytes`.
     */
    @Throws(
        IOException::class,
        StarlingsApiError.Service::class,
        StarlingsApiError.SessionRefused::class,
        StarlingsApiError.SignedOut::class,
    )
    suspend fun bytesOrThrow(route: Route<Unit>, maxBytes: Long): ByteArray {
        val result = send(route, null, null)
        result.use { response ->
            if (!response.isSuccessful) {
                throw StarlingsApiError.Service(
                    route.operation,
                    response.code,
                    serverCode = null,
                    requestId = response.header("x-request-id"),
                )
            }
            // A body over the limit is reported as a service error with the response's status
            // code.
            return response.bounded(maxBytes)
                ?: throw StarlingsApiError.Service(route.operation, response.code, null, null)
        }
    }

    /** Uploads binary and discards the response body. */
    suspend fun upload(route: Route<Unit>, data: ByteArray, contentType: String) {
        send(route, data, contentType).use { response ->
            if (!response.isSuccessful) {
                throw StarlingsApiError.Service(
                    route.operation,
                    response.code,
                    serverCode = null,
                    requestId = response.header("x-request-id"),
                )
            }
        }
    }

    /** Uploads binary and maps a JSON answer, decoding error bodies through `StarlingsClient`. */
    suspend fun <A> upload(
        route: Route<A>,
        answer: KSerializer<A>,
        data: ByteArray,
        contentType: String,
    ): A = send(route, data, contentType).use { response ->
        val bodyText = withContext(Dispatchers.IO) { response.body?.string() ?: "" }
        if (!response.isSuccessful) {
            throw StarlingsApiError.Service(
                route.operation,
                response.code,
                StarlingsClient.errorCode(bodyText),
                requestId = response.header("x-request-id"),
                serverMessage = StarlingsClient.errorMessage(bodyText),
            )
        }
        try {
            wireJson.decodeFromString(answer, bodyText)
        } catch (e: IllegalArgumentException) {
            // Only the simple type name is reported. A serial name like "a.b.Reply" gives "Reply".
            throw StarlingsApiError.Undecodable(route.operation, answer.descriptor.serialName.substringAfterLast('.'))
        }
    }

    /**
     * Fetches a link-preview image. Only URLs on this workspace's origin are
     * fetched; any other URL, and any failure, gives null.
     */
    suspend fun previewImage(url: String): ByteArray? = withContext(Dispatchers.IO) {
        // The trailing slash keeps a host whose name only begins with the origin's text from
        // matching. These fetches carry no Authorization header.
        if (!url.startsWith("$origin/")) return@withContext null
        runCatching {
            http.newCall(Request.Builder().url(url).build()).execute()
                .use { response -> if (response.isSuccessful) response.bounded(PREVIEW_MAX_BYTES) else null }
        }.getOrNull()
    }

    @Throws(StarlingsApiError.SessionRefused::class, StarlingsApiError.SignedOut::class)
    private suspend fun send(route: Route<*>, data: ByteArray?, contentType: String?): Response {
        val session = account.session
        session.renewIfNeeded()
        val stale = session.credentials()?.accessToken ?: throw StarlingsApiError.SignedOut(route.operation)
        val first = execute(route, stale, data, contentType)
        if (first.code != 401) return first
        // The rejected response is closed before retrying so its connection is released.
        first.close()
        // After a 401, retry only once and only with a credential the refresh actually changed.
        session.handleRejected()
        val renewed = session.credentials()?.accessToken
        // A refresh that leaves the token unchanged would only get another 401, so no second
        // request is sent.
        if (renewed == null || renewed == stale) throw StarlingsApiError.SessionRefused(route.operation)
        return execute(route, renewed, data, contentType)
    }

    private suspend fun execute(route: Route<*>, token: String, data: ByteArray?, contentType: String?): Response =
        withContext(Dispatchers.IO) {
            val url = origin.toHttpUrl().newBuilder()
                .addPathSegment("api")
                .apply { route.path.forEach { addPathSegment(it) } }
                .apply { route.query.forEach { (name, value) -> addQueryParameter(name, value) } }
                .build()
            // Seconds become milliseconds. 2.5 gives 2500 ms, and a route without a timeout gets
            // 30,000 ms.
            val timeout = ((route.timeoutSeconds ?: 30.0) * 1000).toLong()
            // Builds a per-request client from the shared one, so it keeps the shared connection
            // pool but gets this route's timeouts.
            val call = http.newBuilder()
                .readTimeout(timeout, java.util.concurrent.TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, java.util.concurrent.TimeUnit.MILLISECONDS)
                .build()
            val request = Request.Builder()
                .url(url)
                .header("x-meet-client", OwnerApi.clientHeader)
                .header("Authorization", "Bearer $token")
                .apply {
                    if (route.origin) header("Origin", origin)
                }
                .method(
                    route.method,
                    data?.toRequestBody((contentType ?: "application/octet-stream").toMediaType()),
                )
                .build()
            try {
                call.newCall(request).execute()
            } catch (e: IOException) {
                throw StarlingsApiError.Offline(route.operation, e)
            }
        }

    /** Reads at most `maxBytes`; null past the bound. */
    @Throws(IOException::class)
    internal fun Response.bounded(maxBytes: Long): ByteArray? {
        val body = body ?: return null
        if (body.contentLength() > maxBytes) return null
        val source = body.source()
        // Asks the source to buffer one byte past the limit, so a body with an unknown length
        // (contentLength -1 passes the check above) is still caught. With maxBytes = 2 MiB
        // (2,097,152), it requests 2,097,153 bytes, and a full buffer means the body is too large.
        source.request(maxBytes + 1)
        if (source.buffer.size > maxBytes) return null
        // The buffer check passed, so the source ran out within maxBytes and this returns the
        // whole body.
        return source.readByteArray()
    }

    companion object {
        /**
         * 25 MiB is 26,214,400 bytes.
         */
        const val ATTACHMENT_MAX_BYTES = 25L * 1024 * 1024
        const val AVATAR_MAX_BYTES = 2L * 1024 * 1024
        const val PREVIEW_MAX_BYTES = 2L * 1024 * 1024
        internal val http = OkHttpClient()
    }
}
