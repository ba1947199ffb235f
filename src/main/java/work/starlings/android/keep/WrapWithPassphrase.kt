package work.starlings.android.keep

import kotlin.Pair

/** Wrap the private key with a passphrase. Returns the sealed blob and its
 *  wrap parameters. */
suspend fun wrapWithPassphrase(privateKey: KeepPrivateKey, passphrase: String): Pair<KeepSealed, KeepWrapParams> =
    KeepCrypto.wrapPrivateKey(privateKey, passphrase)
