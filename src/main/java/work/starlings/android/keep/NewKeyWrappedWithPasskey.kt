package work.starlings.android.keep

import kotlin.Pair

/** Enrol with a passkey. Returns the new private key and the wrapped blob
 *  with its parameters. */
suspend fun newKeyWrappedWithPasskey(passkey: KeepPasskeyEnrolment): Pair<KeepPrivateKey, Pair<KeepSealed, KeepWrapParams>> {
    val privateKey = KeepCrypto.generateStaffKeypair()
    // Wrapped with the passkey's PRF output and credential ID, not a passphrase.
    return privateKey to KeepCrypto.wrapPrivateKey(privateKey, passkey.prf, passkey.credentialId)
}
