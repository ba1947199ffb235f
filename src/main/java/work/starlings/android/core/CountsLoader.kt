package work.starlings.android.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Fetches each id's total concurrently; null marks one whose count could not be read.
internal class CountsLoader(private val ids: List<String>, private val access: CoreAccess) {
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<String, Int?>> = with(scope) {
        // Results keep the order of ids, and a failed read becomes null instead of failing
        // awaitAll for the rest.
        ids.map { async { it to runCatching { access.client.list(it, 1).second }.getOrNull() } }.awaitAll()
    }
}
