package work.starlings.android.keep

import java.security.interfaces.ECPrivateKey

/** Your EC encryption key with its raw public part; toString never shows the key. */
class KeepPrivateKey(internal val key: ECPrivateKey, val publicKeyRaw: ByteArray) {
    /**
     * Encoded again on every read, so it always follows the current bytes of publicKeyRaw.
     */
    val publicKey: String get() = KeepCrypto.base64URL(publicKeyRaw)
    override fun toString() = "KeepPrivateKey(…)"
}
