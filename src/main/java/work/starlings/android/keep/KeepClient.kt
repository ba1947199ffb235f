/*
 * Exposes the Keep HTTP API as suspend functions that all funnel into the private request helper.
 * Each public method fixes the verb and path, escapes ids through seg, encodes an optional JSON
 * body with body, and passes the serializer for the answer. request reads the token and base URL
 * at call time, runs the call on the IO dispatcher and turns failures into KeepClientError cases.
 * List endpoints decode a private envelope type and return only its list.
 */
package work.starlings.android.keep

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client over the Keep API: the staff row, enrolment and wraps, vault reads
 * and writes, the audit trail, items, device tokens and releases.
 *
 * Each request authenticates with the bearer returned by [tokenProvider]. It is a
 * lambda rather than a stored string so each request reads the current token.
 * A null or empty token, or a null [baseUrl], fails with
 * [KeepClientError.MissingToken].
 *
 * Non-2xx answers are decoded into [KeepClientError.Api], or
 * [KeepClientError.StaleRotation] when the server reports a 409 carrying the
 * `stale_rotation` code, or [KeepClientError.Unauthorized] for a 401.
 */
class KeepClient(
    private val baseUrl: () -> HttpUrl?,
    private val tokenProvider: () -> String?,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .build(),
) {
    /**
     * Recomputed on every read from the current base URL. Only the host is kept, so scheme, port
     * and path are dropped. When baseUrl returns null, the fixed fallback "keep.example" is used.
     */
    val relyingPartyIdentifier: String
        get() = baseUrl()?.host ?: "keep.example"

    // Identity

    /** Who this token is. */
    suspend fun me(): KeepMe = request("GET", "/api/me", answer = KeepMe.serializer())

    // Keys: enrolment, wraps, directory

    /**
     * Publish this staff member's key. With [replace] set, the request carries
     * `replace=1` to ask Keep to overwrite an existing key.
     */
    suspend fun enrol(input: KeepEnrolInput, replace: Boolean = false): KeepStaffKey =
        request(
            "PUT",
            "/api/keys/me",
            query = if (replace) listOf("replace" to "1") else emptyList(),
            body = body(KeepEnrolInput.serializer(), input),
            answer = KeepStaffKey.serializer(),
        )

    /** Add another wrap to this staff member's key. */
    suspend fun addWrap(wrap: KeepKeyWrap): KeepStaffKey =
        request("POST", "/api/keys/me/wraps", body = body(KeepKeyWrap.serializer(), wrap), answer = KeepStaffKey.serializer())

    /** The key directory entries. */
    suspend fun directory(): List<KeepDirectoryEntry> =
        request<DirectoryEnvelope>("GET", "/api/keys/directory", answer = DirectoryEnvelope.serializer()).entries

    // Recovery

    /** Null when the answer carries no recovery key. */
    suspend fun recoveryKey(): KeepRecoveryKey? =
        request<RecoveryEnvelope>("GET", "/api/recovery", answer = RecoveryEnvelope.serializer()).recovery

    /** File a wrap of [vaultId]'s key under the recovery key. */
    suspend fun coverVault(vaultId: String, recoveryWrappedKey: KeepWrappedKey): KeepVaultDetail =
        request(
            "POST",
            "/api/vaults/${seg(vaultId)}/recovery",
            body = body(CoverBody.serializer(), CoverBody(recoveryWrappedKey)),
            answer = KeepVaultDetail.serializer(),
        )

    /**
     * Unlike recoveryKey, the answer is decoded as the key itself rather than through
     * RecoveryEnvelope.
     */
    suspend fun setRecoveryKey(input: KeepSetRecoveryInput): KeepRecoveryKey =
        request("PUT", "/api/recovery", body = body(KeepSetRecoveryInput.serializer(), input), answer = KeepRecoveryKey.serializer())

    /**
     * Keep wraps the list under a "vaults" key, so RecoveryVaultsEnvelope is decoded and only that
     * list is returned.
     */
    suspend fun recoveryVaults(): List<KeepRecoveryVaultEntry> =
        request<RecoveryVaultsEnvelope>("GET", "/api/recovery/vaults", answer = RecoveryVaultsEnvelope.serializer()).vaults

    /**
     * No answer serializer is passed, so a 2xx ends the call and any response body is ignored. The
     * wrap travels under the "wrapped_key" JSON field.
     */
    suspend fun recoveryJoin(vaultId: String, wrappedKey: KeepWrappedKey) {
        request<Unit>("POST", "/api/recovery/vaults/${seg(vaultId)}/join", body = body(JoinBody.serializer(), JoinBody(wrappedKey)))
    }

    // Vaults

    suspend fun vaults(): List<KeepVaultSummary> =
        request<VaultsEnvelope>("GET", "/api/vaults", answer = VaultsEnvelope.serializer()).vaults

    /**
     * The id goes through seg, so a value such as "a/b" stays one segment ("a%2Fb") instead of
     * adding a path level.
     */
    suspend fun vault(id: String): KeepVaultDetail =
        request("GET", "/api/vaults/${seg(id)}", answer = KeepVaultDetail.serializer())

    suspend fun createVault(input: KeepCreateVaultInput): KeepVaultDetail =
        request("POST", "/api/vaults", body = body(KeepCreateVaultInput.serializer(), input), answer = KeepVaultDetail.serializer())

    /**
     * All three fields are sent together on each call, wrapped in KeepUpdateVaultInput.
     */
    suspend fun updateVault(id: String, name: String, icon: String?, projectId: String?): KeepVaultDetail =
        request(
            "PATCH",
            "/api/vaults/${seg(id)}",
            body = body(KeepUpdateVaultInput.serializer(), KeepUpdateVaultInput(name, icon, projectId)),
            answer = KeepVaultDetail.serializer(),
        )

    /**
     * Returns once Keep answers 2xx, and ignores whatever body comes back.
     */
    suspend fun deleteVault(id: String) {
        request<Unit>("DELETE", "/api/vaults/${seg(id)}")
    }

    /**
     * The answer is the vault detail as it stands after the grant.
     */
    suspend fun grant(vaultId: String, member: KeepMemberWrap): KeepVaultDetail =
        request("POST", "/api/vaults/${seg(vaultId)}/members", body = body(KeepMemberWrap.serializer(), member), answer = KeepVaultDetail.serializer())

    suspend fun rotate(vaultId: String, input: KeepRotateInput): KeepVaultDetail =
        request("POST", "/api/vaults/${seg(vaultId)}/rotate", body = body(KeepRotateInput.serializer(), input), answer = KeepVaultDetail.serializer())

    /**
     * Scoped to one vault. recentAudit uses the same EventsEnvelope shape against /api/audit.
     */
    suspend fun audit(vaultId: String): List<KeepAuditEvent> =
        request<EventsEnvelope>("GET", "/api/vaults/${seg(vaultId)}/audit", answer = EventsEnvelope.serializer()).events

    /** Audit events across all vaults. */
    suspend fun recentAudit(): List<KeepAuditEvent> =
        request<EventsEnvelope>("GET", "/api/audit", answer = EventsEnvelope.serializer()).events

    // Items

    suspend fun createItem(vaultId: String, input: KeepCreateItemInput): KeepItemDetail =
        request("POST", "/api/vaults/${seg(vaultId)}/items", body = body(KeepCreateItemInput.serializer(), input), answer = KeepItemDetail.serializer())

    /** Fetch one item. No body, no query parameters: the caller's identity is the bearer. */
    suspend fun reveal(vaultId: String, itemId: String): KeepItemDetail =
        request("GET", "/api/vaults/${seg(vaultId)}/items/${seg(itemId)}", answer = KeepItemDetail.serializer())

    /**
     * PATCH with the whole KeepUpdateItemInput as the body. The answer is the item detail after
     * the change.
     */
    suspend fun updateItem(vaultId: String, itemId: String, input: KeepUpdateItemInput): KeepItemDetail =
        request("PATCH", "/api/vaults/${seg(vaultId)}/items/${seg(itemId)}", body = body(KeepUpdateItemInput.serializer(), input), answer = KeepItemDetail.serializer())

    /**
     * Like deleteVault, success carries no decoded result.
     */
    suspend fun deleteItem(vaultId: String, itemId: String) {
        request<Unit>("DELETE", "/api/vaults/${seg(vaultId)}/items/${seg(itemId)}")
    }

    // Device tokens

    suspend fun deviceTokens(): List<KeepDeviceToken> =
        request<TokensEnvelope>("GET", "/api/tokens", answer = TokensEnvelope.serializer()).tokens

    /**
     * The token id is segment-escaped just like vault and item ids.
     */
    suspend fun revokeDeviceToken(id: String) {
        request<Unit>("DELETE", "/api/tokens/${seg(id)}")
    }

    // Releases

    suspend fun createRelease(vaultId: String, input: KeepCreateReleaseInput): KeepRelease =
        request("POST", "/api/vaults/${seg(vaultId)}/releases", body = body(KeepCreateReleaseInput.serializer(), input), answer = KeepRelease.serializer())

    /**
     * Both ids are escaped separately, so neither can leak into the other's path position.
     */
    suspend fun release(vaultId: String, releaseId: String): KeepRelease =
        request("GET", "/api/vaults/${seg(vaultId)}/releases/${seg(releaseId)}", answer = KeepRelease.serializer())

    /**
     * No body is passed, so request sends an empty JSON-typed body for this POST.
     */
    suspend fun endRelease(vaultId: String, releaseId: String): KeepRelease =
        request("POST", "/api/vaults/${seg(vaultId)}/releases/${seg(releaseId)}/end", answer = KeepRelease.serializer())

    // Internals

    private fun <T> body(serializer: KSerializer<T>, value: T): String =
        keepJson.encodeToString(serializer, value)

    /**
     * Builds a throwaway URL with a single path segment so OkHttp percent-encodes the value. The
     * leading slash is then stripped. For example "a/b c" becomes "a%2Fb%20c", ready to splice
     * into a path.
     */
    private fun seg(value: String): String =
        HttpUrl.Builder()
            .scheme("https")
            .host("x")
            .addPathSegment(value)
            .build()
            .encodedPath
            .removePrefix("/")

    /**
     * Returns the decoded answer, or Unit when answer is null. Any failure surfaces as a
     * KeepClientError, except for non-IO exceptions that OkHttp raises.
     */
    private suspend fun <A> request(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        body: String? = null,
        answer: KSerializer<A>? = null,
    ): A {
        // The token is checked before the base URL. An empty string counts as missing, so no
        // request ever goes out with a blank bearer.
        val token = tokenProvider()?.takeIf { it.isNotEmpty() } ?: throw KeepClientError.MissingToken()
        val base = baseUrl() ?: throw KeepClientError.MissingToken()
        val url = (base.toString().trimEnd('/') + path).toHttpUrlOrNull()
            ?: throw KeepClientError.InvalidResponse()

        // addQueryParameter encodes names and values, and keeps the order of the list.
        val finalUrl = url.newBuilder().apply {
            query.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()

        val mediaType = "application/json".toMediaType()
        // OkHttp refuses PUT, POST or PATCH without a body, so those verbs get an empty JSON body
        // when none is given. GET and DELETE get none.
        val requestBody = when {
            body != null -> body.toRequestBody(mediaType)
            method == "PUT" || method == "POST" || method == "PATCH" ->
                "".toRequestBody(mediaType)
            else -> null
        }
        // header replaces any earlier value, so each request carries exactly one Authorization and
        // one Accept.
        val request = Request.Builder()
            .url(finalUrl)
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .method(method, requestBody)
            .build()

        // execute blocks, so it runs on Dispatchers.IO. The body is read inside use so the
        // response is closed before returning. The text is kept for every status, and is empty
        // when there is no body.
        val (status, text) = withContext(Dispatchers.IO) {
            try {
                http.newCall(request).execute().use { response ->
                    response.code to (response.body?.string().orEmpty())
                }
            } catch (error: IOException) {
                // Only IOException becomes Offline. That includes the InterruptedIOException
                // thrown when the 30-second call timeout expires.
                throw KeepClientError.Offline(error)
            }
        }

        if (status !in 200..299) {
            // A body that is not a JSON object, such as HTML or an empty string, yields a null
            // payload. field then returns null for both code and message.
            val payload = runCatching { keepJson.parseToJsonElement(text).jsonObject }.getOrNull()
            val code = payload.field("code")
            val message = payload.field("error")
            throw when {
                // A 401 wins whatever code the body carries.
                status == 401 -> KeepClientError.Unauthorized()
                // A 409 with any other code, or with none, falls through to Api.
                status == 409 && code == "stale_rotation" ->
                    KeepClientError.StaleRotation(message ?: "The vault changed; reload.")
                else -> KeepClientError.Api(status, code, message ?: "Keep answered $status.")
            }
        }

        // The unchecked cast relies on callers that omit answer using A = Unit. A 2xx with an
        // empty body is fine there, but with a serializer it fails to decode.
        answer ?: return Unit as A
        return try {
            keepJson.decodeFromString(answer, text)
        } catch (error: Exception) {
            // Any decode failure, such as malformed JSON or a missing required field, becomes
            // InvalidResponse without the original cause.
            throw KeepClientError.InvalidResponse()
        }
    }

    /**
     * Only JSON string primitives count. A numeric "code": 42 or a nested object yields null.
     */
    private fun JsonObject?.field(name: String): String? =
        (this?.get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Each envelope mirrors the top-level object of a list answer, and decoding fails if its key
     * is absent.
     */
    @Serializable private data class DirectoryEnvelope(val entries: List<KeepDirectoryEntry>)
    /**
     * The default makes both an absent "recovery" key and an explicit null decode to null.
     */
    @Serializable private data class RecoveryEnvelope(val recovery: KeepRecoveryKey? = null)
    @Serializable private data class VaultsEnvelope(val vaults: List<KeepVaultSummary>)
    @Serializable private data class TokensEnvelope(val tokens: List<KeepDeviceToken>)
    @Serializable private data class EventsEnvelope(val events: List<KeepAuditEvent>)
    @Serializable private data class RecoveryVaultsEnvelope(val vaults: List<KeepRecoveryVaultEntry>)

    /**
     * SerialName keeps the snake_case wire key while the Kotlin property stays camelCase.
     */
    @Serializable private data class JoinBody(
        @SerialName("wrapped_key") val wrappedKey: KeepWrappedKey,
    )

    @Serializable private data class CoverBody(
        @SerialName("recovery_wrapped_key") val recoveryWrappedKey: KeepWrappedKey,
    )
}
