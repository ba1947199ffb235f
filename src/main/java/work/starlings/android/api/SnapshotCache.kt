package work.starlings.android.api

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Last-good workspace snapshot cache: response bodies spilled to app storage so they can be shown on cold start before the first live fetch lands, and offline.
 *
 *  - **Owner-keyed.** Every entry is partitioned by its owner handle (lowercased); an empty owner is neither read nor written.
 *  - **Bounded.** A loaded snapshot older than [MAX_AGE_MS] is treated as a miss.
 *  - **Versioned.** An unknown envelope schema reads as a miss, never a crash.
 *  - [purge] removes everything cached for this workspace.
 *
 * Files live under `<root>/<sha256(workspaceOrigin)>/<sha256(workspace \n owner \n key)>.json`; disk operations take [lock].
 */
class SnapshotCache(
    root: File,
    workspaceOrigin: String,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** A cold-start load: the last body saved for this exact key, with its save time and etag. */
    data class Entry(
        val body: String,
        val savedAtMs: Long,
        val etag: String?,
    )

    /**
     * A refresh request naming the [owner] and the path **prefixes** whose GETs went stale.
     */
    data class Invalidation(
        val owner: String,
        val prefixes: List<String>,
    )

    private val workspace = workspaceOrigin
    private val dir = File(root, sha256(workspaceOrigin))
    private val lock = Any()
    private val _invalidations =
        MutableSharedFlow<Invalidation>(
            extraBufferCapacity = 16,
        )

    /**
     * Emitted with tryEmit into a 16-slot buffer; when the buffer is full the emission is dropped rather than blocking the caller.
     */
    val invalidations: SharedFlow<Invalidation> = _invalidations.asSharedFlow()

    /**
     * The last cached body saved for [key] as [owner], if any survives the schema, owner, key and age checks. A file that cannot be read or decoded presents as a miss. An empty [owner] is a miss with no disk access.
     */
    fun load(
        owner: String,
        key: String,
    ): Entry? = synchronized(lock) { read(owner, key) }

    /**
     * Spill [body] for [key]/[owner] with its [etag], if any. An empty [owner] is not stored; a write failure is silently absorbed.
     */
    fun save(
        owner: String,
        key: String,
        body: String,
        etag: String?,
    ) {
        if (owner.isEmpty()) return
        synchronized(lock) {
            // Recreates the directory after purge() has deleted it.
            dir.mkdirs()
            // The owner is lowercased here and in file(), so "Ana" and "ana" share one entry.
            val envelope = Envelope(SCHEMA, owner.lowercase(Locale.ROOT), key, clock(), body, etag)
            val target = file(owner, key)
            val tmp = File(dir, "${target.name}.tmp")
            runCatching {
                tmp.writeText(json.encodeToString(Envelope.serializer(), envelope))
                // A crash mid-write leaves only the .tmp file, so the target keeps its previous
                // body; a failed rename drops the new one the same way.
                if (!tmp.renameTo(target)) tmp.delete()
            }
        }
    }

    /**
     * Announce that [owner]'s GETs whose paths start with any of [prefixes] went stale.
     */
    fun invalidate(
        owner: String,
        prefixes: List<String>,
    ) {
        if (owner.isEmpty() || prefixes.isEmpty()) return
        // With no subscriber collecting, the emission reaches no one; nothing is stored for later
        // collectors.
        _invalidations.tryEmit(Invalidation(owner, prefixes))
    }

    /**
     * Erase everything this cache wrote for this workspace.
     */
    fun purge() {
        synchronized(lock) {
            dir.deleteRecursively()
        }
    }

    private fun read(
        owner: String,
        key: String,
    ): Entry? {
        if (owner.isEmpty()) return null
        val file = file(owner, key)
        if (!file.exists()) return null
        // Torn or corrupt files read as a miss.
        val envelope =
            runCatching { json.decodeFromString(Envelope.serializer(), file.readText()) }.getOrNull()
                ?: return null
        // The filename is only a hash, so owner and key are checked against the stored envelope
        // before its body is served.
        return if (envelope.schema != SCHEMA || envelope.owner != owner.lowercase(Locale.ROOT) || envelope.key != key) {
            null
        } else if (clock() - envelope.savedAtMs >= MAX_AGE_MS) {
            null
        } else {
            Entry(envelope.body, envelope.savedAtMs, envelope.etag)
        }
    }

    private fun file(
        owner: String,
        key: String,
    ) = File(dir, sha256("$workspace\n${owner.lowercase(Locale.ROOT)}\n$key") + ".json")

    @Serializable
    private data class Envelope(
        val schema: Int,
        val owner: String,
        val key: String,
        val savedAtMs: Long,
        val body: String,
        val etag: String? = null,
    )

    companion object {
        /**
         * Seven days.
         */
        const val MAX_AGE_MS: Long = 7L * 24 * 60 * 60 * 1000

        // Raising this turns every existing file into a miss.
        private const val SCHEMA = 1

        // Unknown keys are ignored so files carrying extra fields still decode.
        private val json = Json { ignoreUnknownKeys = true }

        private fun sha256(s: String): String =
            MessageDigest
                .getInstance("SHA-256")
                .digest(s.toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
