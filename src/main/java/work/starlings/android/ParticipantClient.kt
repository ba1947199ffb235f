/*
 * Turns participant metadata JSON into ParticipantFacts: a display badge, recording and registered
 * flags, and the client object. Null or unparsable metadata gives no badge and both flags false,
 * and unknown JSON keys are ignored.
 */
package work.starlings.android

import kotlinx.serialization.json.Json

object ParticipantClient {
    private val json =
        Json {
            ignoreUnknownKeys = true
        }

    fun facts(metadata: String?): ParticipantFacts {
        val decoded =
            metadata?.let { runCatching { json.decodeFromString<ParticipantMetadata>(it) }.getOrNull() }
                ?: return ParticipantFacts(null, false, false)
        return ParticipantFacts(
            decoded.client?.let(::badge),
            decoded.recording == true,
            decoded.registered == true,
            decoded.client,
        )
    }

    /**
     * An app name not listed here is returned unchanged as the badge.
     */
    fun badge(client: GuestClient): String =
        when (client.app) {
            "ios" -> if (client.device == "tablet") "iPad app" else "iPhone app"
            "android" -> "Android app"
            "mac" -> "Mac app"
            "web" -> "Web"
            else -> client.app
        }
}
