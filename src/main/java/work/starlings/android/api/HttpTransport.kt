package work.starlings.android.api

/**
 * Sends one [HttpRequest] and returns the [HttpResponse] that arrived, whatever the
 * status code.
 */
interface HttpTransport {
  /**
   * Non-2xx statuses come back as a response, not as an exception.
   */
  suspend fun send(request: HttpRequest): HttpResponse
}
