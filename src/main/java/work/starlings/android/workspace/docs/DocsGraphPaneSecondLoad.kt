/*
 * Runs a single DocsGraphLoader load when invoked; the coroutine scope argument goes unused.
 */
package work.starlings.android.workspace.docs

import kotlinx.coroutines.CoroutineScope

internal class DocsGraphPaneSecondLoad(
    private val loader: DocsGraphLoader,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loader.load()
    }
}
