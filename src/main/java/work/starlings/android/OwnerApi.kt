/*
 * Calls the service's owner sign-in endpoints at origin. redeem and refresh each encode a JSON
 * request and pass it through session, which posts it and maps the decoded OwnerSessionResponse
 * into OwnerCredentials. revoke posts directly, with the access token as a bearer. Every call runs
 * the blocking OkHttp request on the IO dispatcher and throws ServiceStatus when the status is not
 * a success.
 */
package work.starlings.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import work.starlings.contracts.DeviceRevokeRequest
import work.starlings.contracts.NativeClient
import work.starlings.contracts.NativeSignInRedeemRequest
import work.starlings.contracts.OwnerSessionResponse
import work.starlings.contracts.SessionRefreshRequest
import work.starlings.contracts.wireJson

class OwnerApi(private val origin: String) {
    private val http = OkHttpClient()
    private val jsonType = "application/json".toMediaType()

    suspend fun redeem(attempt: OwnerSignInAttempt, code: String, deviceId: String, deviceName: String): OwnerCredentials =
        session(
            "/api/auth/native/redeem",
            wireJson.encodeToString(
                NativeSignInRedeemRequest.serializer(),
                NativeSignInRedeemRequest(code, attempt.verifier, NativeClient.ANDROID, deviceId, deviceName),
            ),
        )

    suspend fun refresh(refreshToken: String, deviceId: String, deviceName: String): OwnerCredentials =
        session(
            "/api/auth/refresh",
            wireJson.encodeToString(
                SessionRefreshRequest.serializer(),
                SessionRefreshRequest(refreshToken, NativeClient.ANDROID, deviceId, deviceName),
            ),
        )

    suspend fun revoke(credentials: OwnerCredentials, deviceId: String) {
        post(
            "/api/auth/devices/revoke",
            wireJson.encodeToString(DeviceRevokeRequest.serializer(), DeviceRevokeRequest(deviceId)),
            bearer = credentials.accessToken,
        )
    }

    /**
     * Only the two tokens and the owner's sub, email and name are copied into OwnerCredentials;
     * every other field of the response is dropped.
     */
    private suspend fun session(path: String, body: String): OwnerCredentials {
        val raw = post(path, body)
        val response = wireJson.decodeFromString(OwnerSessionResponse.serializer(), raw)
        return OwnerCredentials(response.accessToken, response.refreshToken, response.owner.sub, response.owner.email, response.owner.name)
    }

    /**
     * The Origin header repeats the same origin that prefixes the URL, and each request carries
     * clientHeader; an Authorization header is added only when a bearer token is given.
     */
    private suspend fun post(path: String, body: String, bearer: String? = null): String = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(origin + path)
            .header("Origin", origin)
            .header(CLIENT_HEADER, clientHeader)
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .post(body.toRequestBody(jsonType))
            .build()
        // use closes the response on both paths, including when ServiceStatus is thrown.
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // On failure the body text is discarded and only the HTTP status code is reported.
            if (!response.isSuccessful) throw ServiceStatus(response.code)
            text
        }
    }

    companion object {
        const val CLIENT_HEADER = "x-meet-client"
        /**
         * Built once when the companion loads, as "android/" followed by the installed version and
         * then the build's version code in parentheses.
         */
        val clientHeader = "android/${UpdateRecommendation.installedVersion} (${BuildConfig.VERSION_CODE})"
    }
}
