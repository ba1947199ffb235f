package work.starlings.android.api

import work.starlings.contracts.CoreTokenRequest
import work.starlings.contracts.CoreTokenResponse

/**
 * Records token route.
 */
object CoreRoutes {

    /**
     * Failure text for token, kept as a public constant rather than written inline like most route
     * messages.
     */
    const val TOKEN_OPERATION = "Couldn’t connect records"

    /** Requests a records token for the named device. */
    fun token(deviceName: String) = Route(
        method = "POST",
        segments = listOf("core", "token"),
        body = json(CoreTokenRequest.serializer(), CoreTokenRequest(deviceName)),
        answer = Answer.Wire(CoreTokenResponse.serializer()),
        failure = TOKEN_OPERATION,
    )
}
