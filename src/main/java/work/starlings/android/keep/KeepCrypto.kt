/*
 * Provides the vault's client-side cryptography on P-256 keys, HMAC-SHA256 key derivation and
 * AES-256-GCM. Staff private keys are exported as fixed PKCS#8 bytes and sealed under a wrapping
 * key derived either from a passkey PRF output or from a passphrase. Symmetric keys are wrapped to
 * a P-256 public key by ECDH with a fresh ephemeral key. Vault items are sealed under a 32-byte
 * vault key. Release bundles seal an item under a one-off key and then wrap that key to a session
 * public key. Every sealed value carries its IV and ciphertext as unpadded base64url, and failures
 * surface as KeepCryptoError kinds.
 */
package work.starlings.android.keep

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.text.Normalizer
import java.util.Base64

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object KeepCrypto {

    // region Encoding

    fun base64URL(data: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    /**
     * Also accepts standard-alphabet and padded input: '+' and '/' are mapped to the URL alphabet
     * and trailing '=' is stripped before decoding.
     */
    fun data(base64URL: String): ByteArray {
        val unpadded = base64URL.replace('+', '-').replace('/', '_').trimEnd('=')
        return try {
            Base64.getUrlDecoder().decode(unpadded)
        } catch (e: IllegalArgumentException) {
            // The decoder throws IllegalArgumentException on characters outside the alphabet or on
            // an impossible length; that is reported as BAD_ENCODING.
            throw KeepCryptoError(KeepCryptoError.Kind.BAD_ENCODING)
        }
    }

    fun randomBytes(count: Int): ByteArray = ByteArray(count).also { random.nextBytes(it) }

    /** Stable salt for the passkey PRF extension. */
    val prfSalt: ByteArray
        get() = "vault.example/prf/v1".toByteArray(Charsets.UTF_8)

    // endregion

    // region Primitives

    private val random = SecureRandom()

    /**
     * Each part is fed to the MAC in order, so the result is HMAC over their concatenation.
     */
    private fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // SecretKeySpec rejects an empty byte array, so an empty key is swapped for a zero-filled
        // 64-byte key.
        mac.init(SecretKeySpec(if (key.isEmpty()) ByteArray(64) else key, "HmacSHA256"))
        parts.forEach { mac.update(it) }
        return mac.doFinal()
    }

    /**
     * Only the first expand block T(1) = HMAC(prk, info || 0x01) is computed, which is why the
     * length is capped at 32. For example, length 16 returns the first 16 bytes of T(1).
     */
    internal fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int = 32): ByteArray {
        require(length in 1..32)
        val prk = hmac(salt, ikm)
        return hmac(prk, info, ByteArray(1) { 1 }).copyOf(length)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    internal fun pbkdf2(password: ByteArray, salt: ByteArray, iterations: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(if (password.isEmpty()) ByteArray(64) else password, "HmacSHA256"))
        mac.update(salt)
        mac.update(byteArrayOf(0, 0, 0, 1))
        var u = mac.doFinal()
        val output = u.copyOf()
        for (i in 1 until iterations) {
            // The MAC keeps its key after doFinal, so each U_i is the HMAC of the previous U under
            // the same password.
            u = mac.doFinal(u)
            for (j in output.indices) output[j] = (output[j].toInt() xor u[j].toInt()).toByte()
        }
        return output
    }

    /**
     * A fresh random 12-byte IV is drawn on every call, so sealing the same plaintext twice gives
     * different output. The Java GCM cipher appends its 16-byte tag to the returned ciphertext.
     */
    private fun seal(plaintext: ByteArray, key: ByteArray, aad: ByteArray): KeepSealed {
        val iv = randomBytes(12) // 96-bit IV
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(aad)
        return KeepSealed(iv = base64URL(iv), ciphertext = base64URL(cipher.doFinal(plaintext)))
    }

    private fun open(sealed: KeepSealed, key: ByteArray, aad: ByteArray): ByteArray {
        val iv = data(sealed.iv)
        val combined = data(sealed.ciphertext)
        // A valid ciphertext holds at least the 16-byte tag, and seal always writes a 12-byte IV.
        // Anything else is rejected before the cipher runs.
        if (combined.size < 16 || iv.size != 12) throw KeepCryptoError(KeepCryptoError.Kind.CANNOT_OPEN)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            cipher.updateAAD(aad)
            cipher.doFinal(combined)
        } catch (e: AEADBadTagException) {
            throw KeepCryptoError(KeepCryptoError.Kind.CANNOT_OPEN)
        } catch (e: GeneralSecurityException) {
            throw KeepCryptoError(KeepCryptoError.Kind.CANNOT_OPEN)
        }
    }

    // endregion

    // region P-256 keys

    // HKDF info labels and the AAD for sealed private keys.
    private val infoWrap = "keep-v1/wrap-to-public-key".toByteArray(Charsets.UTF_8)
    private val infoPRF = "keep-v1/prf-wrapping-key".toByteArray(Charsets.UTF_8)
    private val privateKeyAAD = "keep-v1/staff-private-key".toByteArray(Charsets.UTF_8)

    /**
     * The curve parameters are read once from the platform provider and are used to rebuild public
     * and private key specs.
     */
    private val curve: ECParameterSpec by lazy {
        val params = AlgorithmParameters.getInstance("EC")
        params.init(ECGenParameterSpec("secp256r1"))
        params.getParameterSpec(ECParameterSpec::class.java)
    }

    // PKCS#8 PrivateKeyInfo DER framing for a P-256 key.
    private val PKCS8_PREFIX = hex("308187020100301306072a8648ce3d020106082a8648ce3d030107046d306b0201010420")
    private val PKCS8_MIDDLE = hex("a144034200")

    private fun hex(s: String): ByteArray =
        ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * BigInteger.toByteArray is signed big-endian. A 256-bit value with its top bit set comes back
     * as 33 bytes with a leading 0x00, which is dropped. Shorter values are left-padded with zeros
     * to 32 bytes.
     */
    private fun fixed32(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        return when {
            raw.size == 32 -> raw
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }

    /**
     * Uncompressed point encoding: 0x04 followed by X and Y, 65 bytes in all.
     */
    private fun raw(point: ECPoint): ByteArray = byteArrayOf(0x04) + fixed32(point.affineX) + fixed32(point.affineY)

    private fun publicKey(raw: ByteArray): ECPublicKey {
        // Input must be exactly the 65-byte form that raw() produces. The point must also pass
        // P256.onCurve before the provider sees it.
        if (raw.size != 65 || raw[0].toInt() != 0x04) throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        val point = ECPoint(
            BigInteger(1, raw.copyOfRange(1, 33)),
            BigInteger(1, raw.copyOfRange(33, 65)),
        )
        if (!P256.onCurve(point)) throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        return try {
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, curve)) as ECPublicKey
        } catch (e: GeneralSecurityException) {
            throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        }
    }

    private fun publicKey(base64: String): ECPublicKey = publicKey(data(base64))

    /**
     * Also supplies the ephemeral key pairs that wrapKey uses.
     */
    fun generateStaffKeypair(): KeepPrivateKey {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"), random)
        val pair = generator.generateKeyPair()
        val priv = pair.private as ECPrivateKey
        val pub = pair.public as ECPublicKey
        return KeepPrivateKey(priv, raw(pub.w))
    }

    /**
     * Fixed layout: PKCS8_PREFIX, then the 32-byte scalar, then PKCS8_MIDDLE, then the 65-byte
     * public point. The length is therefore constant for every key.
     */
    fun exportPrivateKey(key: KeepPrivateKey): ByteArray =
        PKCS8_PREFIX + fixed32(key.key.s) + PKCS8_MIDDLE + key.publicKeyRaw

    fun importPrivateKey(pkcs8: ByteArray): KeepPrivateKey {
        val decoded = try {
            KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pkcs8)) as ECPrivateKey
        } catch (e: Exception) {
            throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        }
        val d = decoded.s
        // The scalar must lie in 1 until n. The public point is then recomputed from d, so any
        // public key embedded in the PKCS#8 input is ignored.
        if (d.signum() <= 0 || d >= P256.n) throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        val publicRaw = raw(P256.multiplyG(d))
        // The private key is rebuilt from the bare scalar and the curve, independent of how the
        // provider parsed the input.
        val normalized = KeyFactory.getInstance("EC")
            .generatePrivate(ECPrivateKeySpec(d, curve)) as ECPrivateKey
        return KeepPrivateKey(normalized, publicRaw)
    }

    // endregion

    // region Wrapping keys

    fun wrappingKey(prfOutput: ByteArray, hkdfSalt: ByteArray): KeepSymmetricKey =
        KeepSymmetricKey(hkdf(prfOutput, hkdfSalt, infoPRF))

    /**
     * Iteration counts below KeepSuite.PBKDF2_ITERATIONS are refused, even when they come from
     * stored parameters.
     */
    fun wrappingKey(passphrase: String, salt: ByteArray, iterations: Int): KeepSymmetricKey {
        if (iterations < KeepSuite.PBKDF2_ITERATIONS) throw KeepCryptoError(KeepCryptoError.Kind.ITERATIONS_BELOW_FLOOR)
        // NFKC makes passphrases that differ only in Unicode composition produce the same UTF-8
        // bytes, and so the same key.
        val normalized = Normalizer.normalize(passphrase, Normalizer.Form.NFKC)
        return KeepSymmetricKey(pbkdf2(normalized.toByteArray(Charsets.UTF_8), salt, iterations))
    }

    /**
     * A new 32-byte HKDF salt is drawn per wrap and returned in the params. To unwrap, derive the
     * key again with wrappingKey(prfOutput, salt) and pass it to unwrapPrivateKey.
     */
    fun wrapPrivateKey(
        key: KeepPrivateKey,
        prfOutput: ByteArray,
        credentialId: String,
    ): Pair<KeepSealed, KeepWrapParams> {
        val salt = randomBytes(32)
        val wk = wrappingKey(prfOutput, salt)
        val sealed = seal(exportPrivateKey(key), wk.bytes, privateKeyAAD)
        return sealed to KeepWrapParams.prf(credentialId, base64URL(salt))
    }

    fun wrapPrivateKey(key: KeepPrivateKey, passphrase: String): Pair<KeepSealed, KeepWrapParams> {
        val salt = randomBytes(32)
        val wk = wrappingKey(passphrase, salt, KeepSuite.PBKDF2_ITERATIONS)
        val sealed = seal(exportPrivateKey(key), wk.bytes, privateKeyAAD)
        return sealed to KeepWrapParams.passphrase(base64URL(salt), KeepSuite.PBKDF2_ITERATIONS)
    }

    /**
     * A wrong wrapping key fails in open with CANNOT_OPEN. Bytes that decrypt but do not parse, or
     * hold an out-of-range scalar, fail in importPrivateKey with BAD_KEY.
     */
    fun unwrapPrivateKey(wrapped: KeepSealed, wrappingKey: KeepSymmetricKey): KeepPrivateKey =
        importPrivateKey(open(wrapped, wrappingKey.bytes, privateKeyAAD))

    // endregion

    // region Key wrapping (ECDH)

    private fun ecdhWrappingKey(
        privateKey: ECPrivateKey,
        publicKey: ECPublicKey,
        ephemeralRaw: ByteArray,
        recipientRaw: ByteArray,
    ): ByteArray {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(publicKey, true)
        val shared = agreement.generateSecret()
        // The HKDF salt is the ephemeral raw key followed by the recipient raw key, 130 bytes.
        // Both sides must pass them in that same order.
        return hkdf(shared, ephemeralRaw + recipientRaw, infoWrap)
    }

    fun wrapKey(keyBytes: ByteArray, toPublicKey: String): KeepWrappedKey {
        val recipientRaw = data(toPublicKey)
        val recipient = publicKey(recipientRaw)
        val ephemeral = generateStaffKeypair()
        val key = ecdhWrappingKey(ephemeral.key, recipient, ephemeral.publicKeyRaw, recipientRaw)
        // The recipient's raw public key is also the AAD, binding the ciphertext to that
        // recipient.
        val sealed = seal(keyBytes, key, aad = recipientRaw)
        return KeepWrappedKey(
            ephemeralPublicKey = ephemeral.publicKey,
            iv = sealed.iv,
            ciphertext = sealed.ciphertext,
        )
    }

    /**
     * ownPublicKey must decode to the same bytes that wrapKey received. Otherwise both the HKDF
     * salt and the AAD differ and open throws CANNOT_OPEN.
     */
    fun unwrapKey(wrapped: KeepWrappedKey, privateKey: KeepPrivateKey, ownPublicKey: String): ByteArray {
        val ephemeralRaw = data(wrapped.ephemeralPublicKey)
        val ephemeral = publicKey(ephemeralRaw)
        val ownRaw = data(ownPublicKey)
        val key = ecdhWrappingKey(privateKey.key, ephemeral, ephemeralRaw, ownRaw)
        return open(KeepSealed(wrapped.iv, wrapped.ciphertext), key, aad = ownRaw)
    }

    // endregion

    // region Recovery

    fun splitSecret(secret: ByteArray): Pair<ByteArray, ByteArray> {
        // The first share is random. The second is the secret xor the first share. For example,
        // secret byte 0x5A with share A byte 0x3C gives share B byte 0x66.
        val a = randomBytes(secret.size)
        val b = ByteArray(secret.size) { (secret[it].toInt() xor a[it].toInt()).toByte() }
        return a to b
    }

    @Throws(KeepCryptoError::class)
    fun joinShares(a: ByteArray, b: ByteArray): ByteArray {
        if (a.size != b.size) throw KeepCryptoError(KeepCryptoError.Kind.BAD_ENCODING)
        // XOR is symmetric, so the shares may be passed in either order: 0x3C xor 0x66 gives back
        // 0x5A.
        return ByteArray(a.size) { (a[it].toInt() xor b[it].toInt()).toByte() }
    }

    fun formatShare(label: String, share: ByteArray): String = "keep-recovery-$label:${base64URL(share)}"

    @Throws(KeepCryptoError::class)
    fun parseShare(text: String): Pair<String, ByteArray> {
        val trimmed = text.trim()
        val colon = trimmed.indexOf(':')
        // The prefix check guarantees the first colon sits at index 14 or later. That keeps the
        // substring bounds valid.
        if (!trimmed.startsWith("keep-recovery-") || colon < 0) throw KeepCryptoError(KeepCryptoError.Kind.BAD_ENCODING)
        // Index 14 is the length of "keep-recovery-". For example, "keep-recovery-A:AAEC" yields
        // label "A".
        val label = trimmed.substring(14, colon)
        if (label != "A" && label != "B") throw KeepCryptoError(KeepCryptoError.Kind.BAD_ENCODING)
        return label to data(trimmed.substring(colon + 1))
    }

    // endregion

    // region Vault items

    fun generateVaultKey(): ByteArray = randomBytes(32)

    fun vaultKey(raw: ByteArray): KeepSymmetricKey {
        if (raw.size != 32) throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        // Copies the input so that later changes to the caller's array do not alter the key.
        return KeepSymmetricKey(raw.copyOf())
    }

    /**
     * Binds each sealed item to its vault, item id and key version. Opening a blob under any other
     * combination fails with CANNOT_OPEN.
     */
    private fun itemAAD(vaultId: String, itemId: String, keyVersion: Int): ByteArray =
        "$vaultId:$itemId:$keyVersion".toByteArray(Charsets.UTF_8)

    fun sealItem(body: KeepItemBody, vaultKey: KeepSymmetricKey, vaultId: String, itemId: String, keyVersion: Int): KeepSealed {
        val plaintext = keepJson.encodeToString(KeepItemBody.serializer(), body).toByteArray(Charsets.UTF_8)
        return seal(plaintext, vaultKey.bytes, itemAAD(vaultId, itemId, keyVersion))
    }

    fun openItem(sealed: KeepSealed, vaultKey: KeepSymmetricKey, vaultId: String, itemId: String, keyVersion: Int): KeepItemBody =
        decodeBody(open(sealed, vaultKey.bytes, itemAAD(vaultId, itemId, keyVersion)))

    /**
     * A body that decrypts but is not valid item JSON becomes BAD_ENCODING, which is distinct from
     * the CANNOT_OPEN raised by open.
     */
    private fun decodeBody(plaintext: ByteArray): KeepItemBody = try {
        keepJson.decodeFromString(KeepItemBody.serializer(), plaintext.decodeToString())
    } catch (e: Exception) {
        throw KeepCryptoError(KeepCryptoError.Kind.BAD_ENCODING)
    }

    // endregion

    // region Release bundles

    private fun releaseAAD(releaseId: String, vaultId: String, itemId: String): ByteArray =
        "release:$releaseId:$vaultId:$itemId".toByteArray(Charsets.UTF_8)

    fun sealRelease(
        body: KeepItemBody,
        sessionPublicKey: String,
        releaseId: String,
        vaultId: String,
        itemId: String,
    ): Pair<KeepSealed, KeepWrappedKey> {
        // A fresh 32-byte key per release seals only this body. Only the key is wrapped to the
        // session public key.
        val key = randomBytes(32)
        val plaintext = keepJson.encodeToString(KeepItemBody.serializer(), body).toByteArray(Charsets.UTF_8)
        val sealed = seal(plaintext, key, aad = releaseAAD(releaseId, vaultId, itemId))
        return sealed to wrapKey(key, toPublicKey = sessionPublicKey)
    }

    fun openRelease(
        sealed: KeepSealed,
        wrappedKey: KeepWrappedKey,
        sessionPrivateKey: KeepPrivateKey,
        sessionPublicKey: String,
        releaseId: String,
        vaultId: String,
        itemId: String,
    ): KeepItemBody {
        // The session key must be unwrapped first, because it is the AES key for the body. The AAD
        // must use the same release, vault and item ids as sealRelease.
        val key = unwrapKey(wrappedKey, sessionPrivateKey, sessionPublicKey)
        return decodeBody(open(sealed, key, aad = releaseAAD(releaseId, vaultId, itemId)))
    }

    // endregion
}
