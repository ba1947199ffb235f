package work.starlings.android.keep

import kotlin.Pair

/** Enrol with a passphrase. Returns the new private key and the wrapped blob
 *  with its parameters. */
suspend fun newKeyWrappedWithPassphrase(passphrase: String): Pair<KeepPrivateKey, Pair<KeepSealed, KeepWrapParams>> {
    val privateKey = KeepCrypto.generateStaffKeypair()
    // The fresh key is returned unwrapped too, so enrolment needs no unwrap.
    return privateKey to KeepCrypto.wrapPrivateKey(privateKey, passphrase)
}
