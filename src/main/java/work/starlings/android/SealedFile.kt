package work.starlings.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM-sealed files on Android.
 *
 * The key is an Android Keystore entry; the IV rides in front of the ciphertext.
 */
internal class SealedFile(context: Context, folder: String, name: String, private val alias: String) {
    /**
     * No-backup storage: a restored copy on another device would lack its Keystore key.
     */
    private val dir: File = File(context.noBackupFilesDir, folder).also { it.mkdirs() }
    private val sealed: File = File(dir, "$name.bin")

    /**
     * The decrypted contents, or null when there is no file or it cannot be read or decrypted.
     */
    fun read(): ByteArray? {
        if (!sealed.exists()) return null
        return runCatching {
            val blob = sealed.readBytes()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                GCMParameterSpec(128, blob, 0, IV_BYTES),
            )
            // A blob shorter than the IV, a changed byte or a lost key throws, and read returns
            // null.
            cipher.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
        }.getOrNull()
    }

    fun write(bytes: ByteArray) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied; the cipher picks a fresh one per write, read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val sealedBytes = cipher.doFinal(bytes)
        // Stage next to the destination, then rename it into place.
        val staged = File(dir, "${sealed.name}.tmp")
        staged.writeBytes(cipher.iv + sealedBytes)
        // If the rename fails, the previous sealed file is left as it was and the error
        // propagates.
        if (!staged.renameTo(sealed)) {
            error("sealed: could not replace ${sealed.name}")
        }
    }

    fun delete() {
        // Best effort: an unwiped envelope is still sealed under a Keystore key.
        sealed.delete()
    }

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12

        /**
         * The filename for [apiEndpoint]: the hex SHA-256 digest of the UTF-8 endpoint rather than
         * the endpoint itself, so a server URL is never spelled into an app-private filename.
         */
        fun nameFor(apiEndpoint: String): String = MessageDigest.getInstance("SHA-256")
            .digest(apiEndpoint.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
