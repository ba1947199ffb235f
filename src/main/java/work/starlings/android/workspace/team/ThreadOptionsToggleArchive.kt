/*
 * A suspending callable that toggles the thread's archive state through the store and ignores the
 * scope it is given.
 */
package work.starlings.android.workspace.team

import kotlinx.coroutines.CoroutineScope

internal class ThreadOptionsToggleArchive(private val store: ThreadStore) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = call()

    suspend fun call() {

        store.toggleArchive()

    }

}
