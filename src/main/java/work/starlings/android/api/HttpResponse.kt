package work.starlings.android.api

/**
 * One answer, as data: the status code, the headers with lower-cased names, and the
 * body as text (empty when there is none).
 */
class HttpResponse(
  val status: Int,
  val headers: Map<String, String>,
  val body: String,
)
