package work.starlings.android.keep

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.concurrent.CancellationException

/**
 * A passkey backed unlock, using the WebAuthn PRF extension.
 *
 * Needs Android 14 (API 34) and recent Play services. Without the extension
 * the user is told to use a passphrase instead.
 */
class KeepPasskey(private val context: Context, private val relyingParty: String) {

    private val manager = CredentialManager.create(context)

    /** Create a new credential and return its PRF secret. */
    suspend fun enrol(email: String, name: String): KeepPasskeyEnrolment {
        if (!isAvailable(context)) throw KeepPasskeyError.Unsupported()

        // Each ceremony gets a fresh random challenge, and the user id is random rather than taken
        // from the email.
        val requestJson = KeepPasskeyRequests.registration(
            rpId = relyingParty,
            challenge = KeepCrypto.randomBytes(32),
            userId = KeepCrypto.randomBytes(16),
            email = email,
            name = name,
            salt = KeepCrypto.prfSalt,
        )

        val response = ceremony {
            manager.createCredential(context, CreatePublicKeyCredentialRequest(requestJson))
        } as? CreatePublicKeyCredentialResponse
            ?: throw KeepPasskeyRequests.unexpected()

        val registration = KeepPasskeyRequests.parseRegistration(response.registrationResponseJson)

        // The output is already present at create, so no second prompt is needed.
        registration.prf?.let { return KeepPasskeyEnrolment(registration.credentialId, it) }
        // There is no output and no advertised PRF support, so there is nothing to read later.
        if (!registration.prfEnabled) throw KeepPasskeyError.NoPRF()

        // PRF support advertised without output at create: authenticate once
        // to read the secret.
        val prf = unlock(registration.credentialId)
        return KeepPasskeyEnrolment(registration.credentialId, prf)
    }

    /** Unlock with an existing credential, raising the system passkey sheet. */
    suspend fun unlock(credentialId: String): ByteArray {
        if (!isAvailable(context)) throw KeepPasskeyError.Unsupported()

        // Uses the same salt as enrolment, so the same credential yields the same PRF secret each
        // time.
        val requestJson = KeepPasskeyRequests.assertion(
            rpId = relyingParty,
            challenge = KeepCrypto.randomBytes(32),
            credentialId = credentialId,
            salt = KeepCrypto.prfSalt,
        )

        val result = ceremony {
            manager.getCredential(
                context,
                GetCredentialRequest(listOf(GetPublicKeyCredentialOption(requestJson))),
            )
        }

        // The request offers only a public key option, so any other credential type is unexpected.
        val credential = result.credential as? PublicKeyCredential
            ?: throw KeepPasskeyRequests.unexpected()

        return KeepPasskeyRequests.parseAssertion(credential.authenticationResponseJson)
            ?: throw KeepPasskeyError.NoPRF()
    }

    private suspend fun <T> ceremony(block: suspend () -> T): T = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: CreateCredentialCancellationException) {
        throw KeepPasskeyError.Cancelled()
    } catch (error: GetCredentialCancellationException) {
        throw KeepPasskeyError.Cancelled()
    } catch (error: CreateCredentialException) {
        // errorMessage may be null, so the error type string is the fallback.
        throw KeepPasskeyError.Failed(error.errorMessage?.toString() ?: error.type)
    } catch (error: GetCredentialException) {
        throw KeepPasskeyError.Failed(error.errorMessage?.toString() ?: error.type)
    }

    companion object {
        // Minimum Play services version required for passkeys.
        private const val MIN_PLAY_SERVICES = 250000000

        /**
         * PRF needs Android 14 (API 34) and Play services at least
         * MIN_PLAY_SERVICES.
         */
        fun isAvailable(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < 34) return false
            return try {
                GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context, MIN_PLAY_SERVICES) == ConnectionResult.SUCCESS
            } catch (_: Exception) {
                false
            }
        }

        /** Walk the context chain to find the hosting Activity, needed to present the passkey sheet. */
        fun activityOf(context: Context): Activity? {
            var current = context
            while (current !is Activity) {
                // A context that is neither an Activity nor a wrapper ends the walk without one.
                if (current !is ContextWrapper) return null
                current = current.baseContext
            }
            return current
        }
    }
}
