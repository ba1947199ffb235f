package work.starlings.android.share

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import work.starlings.android.api.StarlingsApiError

/**
 * Durable store of uploads that did not yet run. Files are namespaced per workspace
 * origin and owner, and [pending] only surfaces items whose workspace origin matches
 * this outbox's [origin], so items never surface against, or drain with, a credential
 * from another workspace or account.
 */
class ShareOutbox(
    root: File,
    val origin: String,
    owner: String,
) {
    private val folder = File(root, namespace(origin, owner))

    fun write(item: ShareOutboxItem) {
        folder.mkdirs()
        val tmp = File(folder, "${item.id}.tmp")
        tmp.writeText(json.encodeToString(ShareOutboxItem.serializer(), item))
        // Writing to a .tmp file and renaming means pending(), which reads only .json files, never
        // sees a half-written entry.
        if (!tmp.renameTo(File(folder, "${item.id}.json"))) {
            tmp.delete()
            error("share outbox write failed")
        }
    }

    fun pending(): List<ShareOutboxItem> {
        // listFiles gives null when the folder does not exist yet, which means an empty queue.
        val files = folder.listFiles { file -> file.extension == "json" } ?: return emptyList()
        return files
            .mapNotNull { file ->
                runCatching { json.decodeFromString(ShareOutboxItem.serializer(), file.readText()) }
                    .onFailure { file.delete() } // corrupt entry: drop, don't wedge the queue
                    .getOrNull()
            }.filter { it.workspaceOrigin == origin }
            .sortedBy { it.createdAt }
    }

    fun remove(id: String) {
        File(folder, "$id.json").delete()
    }

    /**
     * Drain the queue FIFO through [send]. Removes an item on success (`SENT`) or
     * on a definitive server refusal (`REFUSED`). Stops at — and keeps — the first
     * transient failure so order is preserved and nothing behind it is lost.
     */
    suspend fun drain(send: suspend (ShareOutboxItem) -> Unit): Map<String, Outcome> {
        val outcomes = mutableMapOf<String, Outcome>()
        for (item in pending()) {
            val outcome =
                try {
                    send(item)
                    Outcome.SENT
                } catch (error: Exception) {
                    // Cancellation is rethrown, so a cancelled drain is never recorded as an
                    // outcome and the item stays queued.
                    if (error is CancellationException) throw error
                    Companion.outcome(error)
                }
            // The item is left on disk and the loop stops, so the next drain retries it first and
            // items behind it keep their order.
            if (outcome == Outcome.KEPT) {
                outcomes[item.id] = outcome
                break
            }
            remove(item.id)
            outcomes[item.id] = outcome
        }
        return outcomes
    }

    /**
     * What one failed [send] means for the queue:
     *
     *  - `StarlingsApiError.Service` 4xx (except 408/429) is the server durably rejecting
     *    the item, so it is `REFUSED` — removed. 408 and 429 are transient, so they are
     *    `KEPT` for retry;
     *  - the server accepted the request but the client could not read the reply
     *    (`Undecodable`): retrying would re-execute an accepted mutation, so it is `SENT`;
     *  - anything else — 5xx or any other failure — is `KEPT` for a later retry.
     */
    enum class Outcome { SENT, REFUSED, KEPT }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        fun outcome(error: Throwable): Outcome =
            when (error) {
                is StarlingsApiError.Service ->
                    if (error.status in 400..499 && error.status != 429 && error.status != 408) Outcome.REFUSED else Outcome.KEPT
                is StarlingsApiError.Undecodable -> Outcome.SENT
                else -> Outcome.KEPT
            }

        /**
         * Both parts are lowercased, so case variants share a folder. The newline keeps ("ab",
         * "c") and ("a", "bc") apart.
         */
        private fun namespace(
            origin: String,
            owner: String,
        ): String = digest(origin.lowercase(Locale.ROOT) + "\n" + owner.lowercase(Locale.ROOT))

        /**
         * Keeps the first 12 bytes of the SHA-256 hash, so every folder name is 24 lowercase hex
         * characters whatever the origin or owner.
         */
        private fun digest(text: String): String =
            MessageDigest
                .getInstance("SHA-256")
                .digest(text.toByteArray(Charsets.UTF_8))
                .take(12)
                .joinToString("") { "%02x".format(it) }
    }
}
