package work.starlings.android.keep

import android.content.Context
import work.starlings.android.SealedFile

/**
 * Stores the Keep credential for one API endpoint in its own sealed file.
 */
class KeepTokenStore(
    context: Context,
    private val apiEndpoint: String,
) {
    /**
     * The file name is derived from the endpoint, so each endpoint keeps its own file.
     */
    private val file = SealedFile(
        context,
        "keep",
        SealedFile.nameFor(apiEndpoint),
        "keep-token",
    )

    fun load(keepOrigin: String): KeepCredential? {
        val data = file.read() ?: return null
        // Unreadable or malformed contents are treated as having no stored credential.
        val stored = runCatching {
            keepJson.decodeFromString(KeepCredential.serializer(), String(data, Charsets.UTF_8))
        }.getOrNull() ?: return null

        // A credential stored for a different endpoint or origin isn't returned.
        if (stored.apiEndpoint != apiEndpoint || stored.keepOrigin != keepOrigin) return null
        return stored
    }

    fun save(credential: KeepCredential) {
        file.write(keepJson.encodeToString(KeepCredential.serializer(), credential).toByteArray(Charsets.UTF_8))
    }

    fun clear() {
        file.delete()
    }
}
