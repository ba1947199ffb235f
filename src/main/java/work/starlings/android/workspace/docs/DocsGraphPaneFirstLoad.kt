/*
 * Turns a DocsGraphLoader into a suspend function that ignores its scope and calls load once.
 */
package work.starlings.android.workspace.docs

import kotlinx.coroutines.CoroutineScope

internal class DocsGraphPaneFirstLoad(
    private val loader: DocsGraphLoader,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loader.load()
    }
}
