/*
 * Stand-in for the device's passkey provider behind Android's credential service
 * (android.credentials.CredentialManager, which androidx.credentials hands passkey ceremonies to on
 * Android 14+): a Robolectric shadow, since the provider is a device service that can't run here.
 * It creates a passkey (a random credential id and a secret it keeps in memory), asserts it, and
 * answers the WebAuthn PRF extension with HMAC-SHA256 of the salt under that secret, so the same
 * passkey and salt give the same output each time. No user prompt: every ceremony is approved.
 * Used with @Config(shadows = [PasskeyProvider::class]).
 */
package work.starlings.stubs.device

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.PublicKeyCredential
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class, minSdk = 34)
class PasskeyProvider {
    /** A passkey this provider holds: its relying party and the secret its PRF outputs come from. */
    class Passkey(val rpId: String, val secret: ByteArray)

    @Implementation
    fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val options = options(request.credentialData.getString(REQUEST_JSON))
        val id = encode(random(16))
        val passkey = Passkey(options.getValue("rp").jsonObject.getValue("id").jsonPrimitive.content, random(32))
        synchronized(passkeys) { passkeys[id] = passkey }
        val json = answer(id, "attestationObject", passkey, options)
        executor.execute { callback.onResult(CreateCredentialResponse(CreatePublicKeyCredentialResponse(json).data)) }
    }

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val options = options(request.credentialOptions.first().credentialRetrievalData.getString(REQUEST_JSON))
        val rpId = options.getValue("rpId").jsonPrimitive.content
        val allowed = options["allowCredentials"]?.jsonArray?.map { it.jsonObject.getValue("id").jsonPrimitive.content }
        val found = synchronized(passkeys) {
            passkeys.entries.firstOrNull { (id, key) -> key.rpId == rpId && (allowed == null || id in allowed) }
        }
        if (found == null) {
            executor.execute {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey for $rpId."))
            }
            return
        }
        val json = answer(found.key, "authenticatorData", found.value, options)
        executor.execute {
            callback.onResult(GetCredentialResponse(Credential(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL, PublicKeyCredential(json).data)))
        }
    }

    private fun options(json: String?): JsonObject = Json.parseToJsonElement(requireNotNull(json)).jsonObject

    /** The credential JSON a provider returns, with the PRF output for the salt the request asks about. */
    private fun answer(id: String, data: String, passkey: Passkey, options: JsonObject): String = buildJsonObject {
        put("id", id)
        put("rawId", id)
        put("type", "public-key")
        putJsonObject("response") {
            put("clientDataJSON", encode(random(32)))
            put(data, encode(random(37)))
        }
        putJsonObject("clientExtensionResults") {
            val salt = options["extensions"]?.jsonObject?.get("prf")?.jsonObject?.get("eval")?.jsonObject?.get("first")
            putJsonObject("prf") {
                put("enabled", true)
                if (salt != null) putJsonObject("results") { put("first", encode(prf(passkey, decode(salt.jsonPrimitive.content)))) }
            }
        }
    }.toString()

    companion object {
        private const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"

        /** The passkeys created so far, by credential id (base64url). */
        val passkeys = linkedMapOf<String, Passkey>()

        fun prf(passkey: Passkey, salt: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(passkey.secret, "HmacSHA256")) }
                .doFinal("WebAuthn PRF".toByteArray() + 0 + salt)

        private fun random(count: Int) = ByteArray(count).also { SecureRandom().nextBytes(it) }
        private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        private fun decode(text: String) = Base64.getUrlDecoder().decode(text)
    }
}
