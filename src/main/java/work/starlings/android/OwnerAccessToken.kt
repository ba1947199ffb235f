package work.starlings.android

import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Reads an owner JWT's `exp` claim without verifying it; this only decides *when to renew*.
 */
object OwnerAccessToken {
    // Renew when less than this many seconds remain ("expiresSoon").
    const val RENEW_LEAD_S = 60L * 60

    // Epoch seconds of the `exp` claim, or null if the token is malformed / has no numeric exp.
    fun expiry(accessToken: String): Long? {
        val parts = accessToken.split('.')
        if (parts.size != 3) return null
        return runCatching {
            val bytes = Base64.getUrlDecoder().decode(parts[1].trimEnd('='))
            val payload = Json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
            val exp = payload["exp"]?.jsonPrimitive ?: return null
            // tolerate a float-encoded exp
            exp.longOrNull ?: exp.content.toDouble().toLong()
        }.getOrNull()
    }

    // True if `nowS` is within RENEW_LEAD_S of expiry, or the expiry is unreadable.
    fun expiresSoon(accessToken: String, nowS: Long): Boolean {
        val exp = expiry(accessToken) ?: return true
        return (exp - nowS) < RENEW_LEAD_S
    }
}
