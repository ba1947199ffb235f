/*
 * Builds the single route that enrolls a Keep device by posting the device name and decoding a
 * token response.
 */
package work.starlings.android.api

import work.starlings.contracts.KeepTokenRequest
import work.starlings.contracts.KeepTokenResponse

/**
 * `Keep` device enrollment.
 */
object KeepRoutes {
  /** Failure copy of [token]. */
  const val TOKEN_OPERATION = "Couldn’t connect Keep"

  /**
   * The path is fixed, with no room segment, and the failure copy comes from TOKEN_OPERATION
   * rather than a literal.
   */
  fun token(deviceName: String) = Route(
    method = "POST",
    pathSegments = listOf("keep", "token"),
    body = json(KeepTokenRequest.serializer(), KeepTokenRequest(deviceName = deviceName)),
    answer = Answer.Wire(KeepTokenResponse.serializer()),
    operation = TOKEN_OPERATION,
  )
}
