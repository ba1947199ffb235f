package work.starlings.android.share

import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import work.starlings.android.StarlingsApp
import work.starlings.android.Workspaces
import work.starlings.android.api.DocsRoutes
import work.starlings.android.api.ShareRoutes
import work.starlings.contracts.DocsCreateDocumentRequest

/**
 * Sends what waits in the signed-in owner's share outbox: links become Docs documents, notes Quick
 * Notes. One drain runs at a time; asking while one runs joins it.
 */
object ShareDrain {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var running: Deferred<Map<String, ShareOutbox.Outcome>>? = null

    /** The owner's outbox on this workspace, or null when signed out. */
    fun outbox(app: StarlingsApp): ShareOutbox? {
        val owner = app.account.session.credentials()?.email ?: return null
        return ShareOutbox(File(app.filesDir, "share"), Workspaces.active.webOrigin, owner)
    }

    @Synchronized
    fun drain(app: StarlingsApp): Deferred<Map<String, ShareOutbox.Outcome>> {
        running?.takeIf { it.isActive }?.let { return it }
        val outbox = outbox(app) ?: return CompletableDeferred(emptyMap())
        val client = app.account.client
        return scope.async {
            outbox.drain { item ->
                when (item.kind) {
                    ShareOutboxItem.Kind.LINK -> client.call(
                        DocsRoutes.saveLink(
                            DocsCreateDocumentRequest(title = item.title, url = item.url, bodyMd = item.note.ifEmpty { null }),
                        ),
                    )
                    ShareOutboxItem.Kind.NOTE -> client.call(ShareRoutes.createQuickNote(item.body.orEmpty(), item.id, item.createdAt))
                }
            }
        }.also { running = it }
    }
}
