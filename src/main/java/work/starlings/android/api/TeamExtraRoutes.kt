/*
 * Builds POST routes for the peers signal endpoints: wave, clear wave, call, and appear offline.
 * ring and call send the peer's email in a serialized request, and clearRing is a fixed value
 * whose body is a literal empty JSON object. Every route except appearOffline decodes an
 * Acknowledgement. Nothing is sent here, and no state is shared.
 */
package work.starlings.android.api

import work.starlings.android.api.Answer.Wire
import work.starlings.contracts.Acknowledgement
import work.starlings.contracts.PeerAppearOfflineRequest
import work.starlings.contracts.PeerAppearOfflineResponse
import work.starlings.contracts.PeerCallRequest
import work.starlings.contracts.PeerRingRequest

// Typed builders for the team signal routes: wave, call and offline
// invisibility.
object TeamExtraRoutes {
    // Clears the caller's wave.
    val clearRing: Route<Acknowledgement> =
        Route(
            path = listOf("peers", "ring", "clear"),
            method = "POST",
            body = "{}",
            answer = Wire(Acknowledgement.serializer()),
            failure = "Couldn’t clear that",
        )

    /**
     * The email is passed through without checks, so a blank string is still serialized and sent.
     */
    fun ring(
        peerEmail: String,
    ): Route<Acknowledgement> =
        Route(
            path = listOf("peers", "ring"),
            method = "POST",
            body = json(PeerRingRequest.serializer(), PeerRingRequest(peerEmail = peerEmail)),
            answer = Wire(Acknowledgement.serializer()),
            failure = "Couldn’t wave at them",
        )

    /**
     * Has the same shape as ring, differing only in the path, the request type and the failure
     * text.
     */
    fun call(
        peerEmail: String,
    ): Route<Acknowledgement> =
        Route(
            path = listOf("peers", "call"),
            method = "POST",
            body = json(PeerCallRequest.serializer(), PeerCallRequest(peerEmail = peerEmail)),
            answer = Wire(Acknowledgement.serializer()),
            failure = "Couldn’t call them",
        )

    /**
     * The flag is sent as is to a single path, so this one route both turns invisibility on (true)
     * and off (false).
     */
    fun appearOffline(
        invisible: Boolean,
    ): Route<PeerAppearOfflineResponse> =
        Route(
            path = listOf("peers", "appear-offline"),
            method = "POST",
            body = json(PeerAppearOfflineRequest.serializer(), PeerAppearOfflineRequest(invisible = invisible)),
            answer = Wire(PeerAppearOfflineResponse.serializer()),
            failure = "Couldn’t change your visibility",
        )
}
