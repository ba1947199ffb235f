/*
 * Creates the random values for one sign-in when constructed, exposes the URL that starts the flow
 * with the challenge and state, then checks the redirect that comes back. The expected use is to
 * build one attempt, open `startUrl`, and pass the returned callback to `read`, which accepts it
 * only if its scheme, path and state match this attempt.
 */
package work.starlings.android

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import kotlin.text.Charsets

/**
 * One in-flight sign-in: a fresh `state` (CSRF) and PKCE verifier, with the
 * challenge derived here from the verifier.
 */
class OwnerSignInAttempt(
    val origin: String,
    random: SecureRandom = SecureRandom(),
) {
    /**
     * Encoded unpadded in base64url, 24 random bytes give 32 characters and 32 bytes give 43.
     */
    val state: String = token(random, 24)
    val verifier: String = token(random, 32)
    val challenge: String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.UTF_8)))

    val startUrl: String
        get() =
            "$origin/api/auth/native/start" +
                "?code_challenge=$challenge&state=$state&callback=${enc(CALLBACK)}"

    fun read(callback: String): Result {
        val uri = runCatching { URI(callback) }.getOrNull() ?: return Result.Invalid
        if ("${uri.scheme}:${uri.rawPath}" != CALLBACK) return Result.Invalid
        // Each pair is split at its first '='; a key with no '=' gets an empty value from the
        // appended "". For duplicate keys, the last one wins.
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        // State is checked before `error`, so a callback carrying an error but the wrong state
        // counts as Invalid, not Cancelled.
        if (query["state"] != state) return Result.Invalid
        if (query.containsKey("error")) return Result.Cancelled
        val code = query["code"] ?: return Result.Invalid
        if (code.isEmpty()) return Result.Invalid
        return Result.Code(code)
    }

    sealed interface Result {
        data class Code(val code: String) : Result

        data object Cancelled : Result

        data object Invalid : Result
    }

    companion object {
        const val CALLBACK = "work.starlings.android:/auth/callback"

        private fun token(random: SecureRandom, bytes: Int): String {
            val buffer = ByteArray(bytes)
            random.nextBytes(buffer)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer)
        }

        private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
    }
}
