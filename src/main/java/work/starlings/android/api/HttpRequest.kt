package work.starlings.android.api

/**
 * One outbound call, as data: a method, a URL, the headers, an already-encoded JSON
 * body (null when there is none) and a timeout in seconds.
 */
class HttpRequest(
  val method: String,
  val url: String,
  val headers: Map<String, String>,
  val body: String?,
  val timeoutSeconds: Double,
)
