package work.starlings.android.api

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OkHttp behind [HttpTransport]. Runs the blocking call on [Dispatchers.IO].
 *
 * [http]'s read and write timeouts are overridden per request from the
 * [HttpRequest]'s own timeout. Response header names are lower-cased.
 */
class OkHttpTransport(private val http: OkHttpClient = OkHttpClient()) : HttpTransport {
  private val jsonType = "application/json".toMediaType()

  override suspend fun send(request: HttpRequest): HttpResponse = withContext(Dispatchers.IO) {
    // newBuilder shares http's connection pool. Seconds become milliseconds, so 2.5 gives 2500;
    // fractions below 1 ms are dropped.
    val client = http.newBuilder()
      .readTimeout((request.timeoutSeconds * 1000).toLong(), TimeUnit.MILLISECONDS)
      .writeTimeout((request.timeoutSeconds * 1000).toLong(), TimeUnit.MILLISECONDS)
      .build()
    val okRequest = Request.Builder().url(request.url)
      .apply { request.headers.forEach { (k, v) -> header(k, v) } }
      // POST, PUT and PATCH need a body in OkHttp; a route that sends none sends an empty one.
      .method(request.method, (request.body ?: "".takeIf { request.method in setOf("POST", "PUT", "PATCH") })?.toRequestBody(jsonType))
      .build()
    // use closes the response and frees its connection; a missing body becomes an empty string.
    client.newCall(okRequest).execute().use { response ->
      HttpResponse(response.code, response.headers.associate { (k, v) -> k.lowercase() to v }, response.body?.string().orEmpty())
    }
  }
}
