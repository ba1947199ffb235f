package work.starlings.android.workspace.work

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/**
 * Creates a relation target by name and selects it. A failure is shown as the creation error, and
 * the creating flag is always cleared.
 */
internal suspend fun createRelation(
    create: suspend (String) -> Pair<String, String>,
    name: String,
    onSelected: (List<Relation>) -> Unit,
    multiple: Boolean,
    selected: List<Relation>,
    query: MutableState<String>,
    hits: MutableState<List<Relation>>,
    creationError: MutableState<String?>,
    creating: MutableState<Boolean>,
) {
    // The creating flag is cleared in the finally block, so it resets on success, failure and
    // cancellation alike.
    try {
        val (id, label) = create(name)
        chooseRelation(onSelected, multiple, selected, query, hits, creationError, Relation(id, label))
    } catch (error: Exception) {
        // Cancellation is rethrown so that a cancelled coroutine stops instead of showing up as a
        // creation error.
        if (error is CancellationException) throw error
        creationError.value = error.workMessage()
    } finally {
        creating.value = false
    }
}
