/*
 * Suspend HTTP client for an entity API: each public method builds a path, calls the private
 * request helper and returns the decoded envelope's data. request reads the token and base URL
 * from the supplied lambdas on every call, so new values apply to the next request. It sends
 * bearer auth plus an integration header and runs the blocking OkHttp call on the IO dispatcher.
 * Failures become CoreClientError subtypes, and non-2xx messages come from failure. The default
 * OkHttp client has a 30 second call timeout and does not follow redirects.
 */
package work.starlings.android.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.collections.emptyList
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Talks to the Envisioning core entity API under `/api/agent`.
 */
class CoreClient(
    private val baseUrl: () -> HttpUrl?,
    private val tokenProvider: () -> String?,
    private val http: OkHttpClient =
        OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).followRedirects(false).build(),
) {
    companion object {
        const val PREFIX = "/api/agent"
        const val INTEGRATION = "android"

        const val INTEGRATION_HEADER = "X-Envisioning-Integration"

        /**
         * Builds a user-facing message. Status 410 gets fixed text whatever the body is. Otherwise
         * the body is parsed as a JSON object and its error and code fields are read only when
         * they are strings; runCatching turns malformed bodies or other field types into null.
         * Example: 404 with {"error":"Not found","code":"E1"} gives "Not found [E1]", and a
         * non-JSON body gives "Request failed (404)."
         */
        fun failure(status: Int, body: String): String {
            if (status == 410) return "These records moved."
            val json = runCatching { coreJson.parseToJsonElement(body).jsonObject }.getOrNull()
            val error = runCatching { json?.get("error")?.jsonPrimitive?.takeIf { it.isString }?.content }.getOrNull()
            val code = runCatching { json?.get("code")?.jsonPrimitive?.takeIf { it.isString }?.content }.getOrNull()
            return when {
                // A code without an error string is ignored, because this branch wins first.
                error == null -> "Request failed ($status)."
                code != null -> "$error [$code]"
                else -> error
            }
        }
    }

    // --- meta ---

    suspend fun entityContracts(): CoreEntityContractData =
        request("GET", "$PREFIX/meta/entities", answer = CoreDataEnvelope.serializer(CoreEntityContractData.serializer())).data

    suspend fun members(): List<CoreMember> =
        request(
            "GET",
            "$PREFIX/members",
            answer = CoreDataEnvelope.serializer(ListSerializer(CoreMember.serializer())),
        ).data

    suspend fun characteristics(): Map<String, List<CoreCharacteristicOption>> =
        request(
            "GET",
            "$PREFIX/meta/characteristics",
            answer = CoreDataEnvelope.serializer(
                MapSerializer(String.serializer(), ListSerializer(CoreCharacteristicOption.serializer())),
            ),
        ).data

    // --- search ---

    suspend fun search(query: String, limit: Int = 8): List<CoreSearchResult> =
        request(
            "GET",
            "$PREFIX/search",
            query = listOf("q" to query, "limit" to limit.toString()),
            answer = CoreSearchEnvelope.serializer(),
        ).data

    // --- entities ---

    /** Returns the raw records of one page together with the total count. */
    suspend fun list(entity: String, limit: Int = 100, offset: Int = 0): Pair<List<JsonObject>, Int> {
        // The first element holds only this page's records, while the second is meta.count from
        // the envelope.
        val envelope = request(
            "GET",
            "$PREFIX/${seg(entity)}",
            query = listOf("limit" to limit.toString(), "offset" to offset.toString()),
            answer = CoreListEnvelope.serializer(),
        )
        return envelope.data to envelope.meta.count
    }

    suspend fun get(entity: String, id: String): JsonObject =
        request(
            "GET",
            "$PREFIX/${seg(entity)}/${seg(id)}",
            answer = CoreDataEnvelope.serializer(JsonObject.serializer()),
        ).data

    /**
     * Unlike the other entity calls, this path is written out with a literal
     * "/api/agent/entities/" prefix rather than PREFIX, so changing PREFIX does not affect it.
     */
    suspend fun related(entity: String, id: String, relation: String): CoreRelatedData =
        request(
            "GET",
            "/api/agent/entities/${seg(entity)}/${seg(id)}/related/${seg(relation)}",
            answer = CoreDataEnvelope.serializer(CoreRelatedData.serializer()),
        ).data

    /**
     * The map is serialized as one JSON object body; an empty map sends "{}".
     */
    suspend fun create(entity: String, values: Map<String, JsonElement>): JsonObject =
        request(
            "POST",
            "$PREFIX/${seg(entity)}",
            body = JsonObject(values).toString(),
            answer = CoreDataEnvelope.serializer(JsonObject.serializer()),
        ).data

    suspend fun update(entity: String, id: String, values: Map<String, JsonElement>): JsonObject =
        request(
            "PATCH",
            "$PREFIX/${seg(entity)}/${seg(id)}",
            body = JsonObject(values).toString(),
            answer = CoreDataEnvelope.serializer(JsonObject.serializer()),
        ).data

    /**
     * Decoding with JsonElement accepts any data shape and discards it, but a body that is not a
     * valid envelope still raises InvalidResponse.
     */
    suspend fun delete(entity: String, id: String) {
        request("DELETE", "$PREFIX/${seg(entity)}/${seg(id)}", answer = CoreDataEnvelope.serializer(JsonElement.serializer()))
    }

    // --- internal ---

    /** Percent-encodes a single path segment. */
    private fun seg(s: String): String =
        HttpUrl.Builder().scheme("https").host("x").addPathSegment(s).build()
            .encodedPath.removePrefix("/")

    private suspend fun <A> request(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        body: String? = null,
        answer: KSerializer<A>,
    ): A {
        val token = tokenProvider()?.trim().orEmpty()
        if (token.isEmpty()) throw CoreClientError.MissingToken()

        // The token is checked first, and a missing base URL is also reported as MissingToken, so
        // callers cannot tell the two apart.
        val base = baseUrl() ?: throw CoreClientError.MissingToken()
        val full = (base.toString().trimEnd('/') + path).toHttpUrlOrNull()
            ?: throw CoreClientError.InvalidResponse()
        // addQueryParameter encodes each key and value, so raw search text can be passed in.
        val url = full.newBuilder().apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()

        val json = "application/json".toMediaType()
        // POST and PATCH always carry a JSON body; other verbs send none unless given.
        val effectiveBody = when {
            body != null -> body.toRequestBody(json)
            // OkHttp's Request.Builder.method rejects a null body for POST and PATCH, so "{}" is
            // supplied.
            method == "POST" || method == "PATCH" -> "{}".toRequestBody(json)
            else -> null
        }
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header(INTEGRATION_HEADER, INTEGRATION)
            .header("Accept", "application/json")
            .method(method, effectiveBody)
            .build()

        val (status, text) = try {
            withContext(Dispatchers.IO) {
                // execute blocks, hence the IO dispatcher. use closes the response after the body
                // is read inside it, and a null body becomes "".
                http.newCall(request).execute()
                    .use { Pair(it.code, it.body?.string().orEmpty()) }
            }
        } catch (e: IOException) {
            // Only IOException, which includes OkHttp's call timeout, maps to Offline; other
            // exceptions propagate unchanged.
            throw CoreClientError.Offline(e)
        }

        // The status is checked before decoding, so error bodies never reach the answer
        // serializer. Because redirects are not followed, 3xx responses also land here.
        if (status !in 200..299) throw CoreClientError.Api(status, failure(status, text))
        try {
            // Any decoding exception becomes InvalidResponse, and the original cause is not
            // attached.
            return coreJson.decodeFromString(answer, text)
        } catch (e: Exception) {
            throw CoreClientError.InvalidResponse()
        }
    }
}
