package work.starlings.android.core

import android.content.Context
import work.starlings.android.SealedFile

/**
 * The sealed Core credential, kept in a [SealedFile].
 *
 * The credential is stored against the API endpoint AND the Core origin it was
 * issued from, and both must match on load, so a bearer is never handed to an
 * origin other than the one that issued it.
 */
class CoreTokenStore(context: Context, private val apiEndpoint: String) {
    /**
     * Each endpoint gets its own file. The check on load still compares both fields.
     */
    private val file = SealedFile(context, "core", SealedFile.nameFor(apiEndpoint), "core-token")

    /**
     * @param coreOrigin the origin about to be authenticated to. A stored
     *   credential issued from a different origin is treated as absent.
     */
    fun load(coreOrigin: String): CoreCredential? {
        val plaintext = file.read() ?: return null
        // Unreadable or malformed content reads as no credential instead of throwing.
        val credential = runCatching {
            coreJson.decodeFromString(CoreCredential.serializer(), plaintext.toString(Charsets.UTF_8))
        }.getOrNull() ?: return null
        // On a mismatch the stored file is left in place. It is only hidden from this caller.
        if (credential.apiEndpoint != apiEndpoint || credential.coreOrigin != coreOrigin) return null
        return credential
    }

    fun save(credential: CoreCredential) {
        val plaintext = coreJson.encodeToString(CoreCredential.serializer(), credential)
        file.write(plaintext.toByteArray(Charsets.UTF_8))
    }

    fun clear() {
        file.delete()
    }
}
