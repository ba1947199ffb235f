/*
 * Builds WebAuthn JSON options for creating a passkey and for signing in with it, and reads the
 * JSON responses back. Both request builders share the timeout and the prf helper, so each request
 * asks the authenticator to evaluate the PRF extension with the caller's salt. On the way back,
 * parse turns the text into an object, and prf plus first walk
 * clientExtensionResults.prf.results.first down to the PRF output bytes. Every malformed response
 * ends in the single error from unexpected.
 */
package work.starlings.android.keep

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object KeepPasskeyRequests {

    /**
     * toString shows only whether PRF bytes exist, never their content.
     */
    class Registration(val credentialId: String, val prf: ByteArray?, val prfEnabled: Boolean) {
        override fun toString(): String = "Registration($credentialId, prf=${prf != null}, enabled=$prfEnabled)"
    }

    /**
     * Sixty seconds, used by both request builders.
     */
    private const val TIMEOUT_MS = 60_000

    fun registration(
        rpId: String,
        challenge: ByteArray,
        userId: ByteArray,
        email: String,
        name: String,
        salt: ByteArray,
    ): String = buildJsonObject {
        put("challenge", KeepCrypto.base64URL(challenge))
        putJsonObject("rp") {
            put("id", rpId)
            put("name", "Keep")
        }
        putJsonObject("user") {
            put("id", KeepCrypto.base64URL(userId))
            put("name", email)
            put("displayName", name)
        }
        putJsonArray("pubKeyCredParams") {
            // COSE identifiers for ES256 and RS256, listed in order of preference.
            listOf(-7, -257).forEach { algorithm ->
                addJsonObject {
                    put("type", "public-key")
                    put("alg", algorithm)
                }
            }
        }
        put("timeout", TIMEOUT_MS)
        put("attestation", "none")
        putJsonObject("authenticatorSelection") {
            // Both the newer residentKey field and the older boolean are sent, each asking for a
            // discoverable credential.
            put("residentKey", "required")
            put("requireResidentKey", true)
            put("userVerification", "required")
        }
        putJsonObject("extensions") {
            prf(salt)
        }
    }.toString()

    fun assertion(rpId: String, challenge: ByteArray, credentialId: String, salt: ByteArray): String =
        buildJsonObject {
            put("challenge", KeepCrypto.base64URL(challenge))
            put("rpId", rpId)
            putJsonArray("allowCredentials") {
                addJsonObject {
                    put("type", "public-key")
                    // The stored id is decoded and re-encoded, so it reaches the request in
                    // base64url form.
                    put("id", KeepCrypto.base64URL(KeepCrypto.data(credentialId)))
                }
            }
            put("timeout", TIMEOUT_MS)
            put("userVerification", "required")
            putJsonObject("extensions") {
                prf(salt)
            }
        }.toString()

    @Throws(KeepPasskeyError.Failed::class)
    fun parseRegistration(json: String): Registration {
        val root = parse(json)
        // rawId is preferred and id is the fallback; if neither is a string, the response is
        // rejected.
        val credentialId = root.string("rawId") ?: root.string("id") ?: throw unexpected()
        val prf = root.prf()
        return Registration(
            credentialId = KeepCrypto.base64URL(KeepCrypto.data(credentialId)),
            prf = prf.first(),
            prfEnabled = (prf?.get("enabled") as? JsonPrimitive)?.booleanOrNull == true,
        )
    }

    @Throws(KeepPasskeyError.Failed::class)
    fun parseAssertion(json: String): ByteArray? = parse(json).prf().first()

    @Throws(KeepPasskeyError.Failed::class)
    private fun parse(json: String): JsonObject = try {
        // Any failure, including a root that is not an object, becomes the generic Failed error.
        keepJson.parseToJsonElement(json).jsonObject
    } catch (_: Exception) {
        throw unexpected()
    }

    /**
     * Writes prf.eval.first holding the base64url salt.
     */
    private fun JsonObjectBuilder.prf(salt: ByteArray) {
        putJsonObject("prf") {
            putJsonObject("eval") {
                put("first", KeepCrypto.base64URL(salt))
            }
        }
    }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * A missing level or one that is not an object gives null.
     */
    private fun JsonObject.prf(): JsonObject? =
        (this["clientExtensionResults"] as? JsonObject)?.get("prf") as? JsonObject

    /**
     * The receiver is nullable so that the result of prf() can be chained directly; decoded output
     * that is empty counts as absent.
     */
    private fun JsonObject?.first(): ByteArray? {
        val result = (this?.get("results") as? JsonObject) ?: return null
        val encoded = result.string("first") ?: return null
        return KeepCrypto.data(encoded).takeIf { it.isNotEmpty() }
    }

    fun unexpected(): KeepPasskeyError.Failed = KeepPasskeyError.Failed("Unexpected credential.")
}
