package work.starlings.android.keep

/** Unlock with a passphrase: derive the wrapping key and unwrap the private key. */
suspend fun unwrapWithPassphrase(passphrase: String, salt: String, iterations: Int, entry: KeepKeyWrap): KeepPrivateKey {
    // Salt and iterations must match those used at wrap time to rederive the key.
    val wrappingKey = KeepCrypto.wrappingKey(passphrase, KeepCrypto.data(salt), iterations)
    return KeepCrypto.unwrapPrivateKey(entry.wrappedPrivateKey, wrappingKey)
}
