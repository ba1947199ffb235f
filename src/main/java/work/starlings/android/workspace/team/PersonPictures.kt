/*
 * Memoizes per-person pictures behind one Mutex that guards the finished results, the pending
 * fetches and each lowercased email's known version. picture takes a given or remembered version,
 * keys on "email|version", and then does one of three things: returns the cached result, awaits a
 * fetch already running for that key, or runs fetch itself outside the lock. In the last case it
 * hands the result, null included, to the cache and to any waiters. forget drops every cached
 * version of an email.
 */
package work.starlings.android.workspace.team

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * A bounded, de-duplicating memoizer for portraits. Portraits are keyed by
 * (email, picture_version), so a new version builds a brand-new key.
 */
class PersonPictures<T : Any>(private val maximumEntries: Int = 256) {
    private val lock = Mutex()
    private val cached = HashMap<String, T?>()
    private val inFlight = HashMap<String, CompletableDeferred<T?>>()
    private val versions = HashMap<String, Long?>()

    suspend fun remember(people: List<Pair<String, Long?>>) = lock.withLock {
        for ((email, version) in people) {
            val normalized = email.lowercase()
            if (version == null) versions.remove(normalized) else versions[normalized] = version
        }
    }

    suspend fun version(email: String): Long? = lock.withLock { versions[email.lowercase()] }

    suspend fun picture(email: String, version: Long?, fetch: suspend (Long) -> T?): T? {
        // Without a given or remembered version, nothing is fetched and null is returned.
        val resolvedVersion = version ?: this.version(email) ?: return null
        val key = key(email, resolvedVersion)
        val request: Pair<CompletableDeferred<T?>, Boolean> = lock.withLock {
            // containsKey is used so that a cached null from a failed fetch is returned without
            // fetching again.
            if (cached.containsKey(key)) return cached[key]
            val pending = inFlight[key]
            if (pending != null) pending to false else {
                val created = CompletableDeferred<T?>()
                inFlight[key] = created
                created to true
            }
        }
        if (!request.second) return request.first.await()

        val fetched = try {
            fetch(resolvedVersion)
        } catch (error: CancellationException) {
            lock.withLock { inFlight.remove(key) }
            request.first.complete(null)
            throw error
        } catch (_: Exception) {
            null
        }
        lock.withLock {
            inFlight.remove(key)
            // At the limit the whole cache is emptied, so 256 entries drop to one.
            if (cached.size >= maximumEntries) cached.clear()
            cached[key] = fetched
        }
        request.first.complete(fetched)
        return fetched
    }

    suspend fun forget(email: String, currentVersion: Long? = null) = lock.withLock {
        val normalized = email.lowercase()
        cached.keys.removeAll { it.startsWith("$normalized|") }
        if (currentVersion != null) versions[email.lowercase()] = currentVersion else versions.remove(email.lowercase())
    }

    companion object {
        fun key(email: String, version: Long): String = "${email.lowercase()}|$version"
    }
}
