/*
 * A suspending callable that wraps ThreadStore.loadOlder.
 */
package work.starlings.android.workspace.team

import kotlinx.coroutines.CoroutineScope

/**
 * Loads older messages into the transcript.
 */
internal class TranscriptLoadOlder(private val store: ThreadStore) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is unused: invoke just awaits call, which awaits store.loadOlder.
     */
    override suspend fun invoke(scope: CoroutineScope) = call()

    suspend fun call() {

        store.loadOlder()

    }

}
