package work.starlings.android.workspace.work

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import work.starlings.android.R
import work.starlings.contracts.CrmBoardResponse
import work.starlings.contracts.KindNames

/**
 * How often a shown project board is reloaded.
 */
internal const val BoardIntervalMillis: Long = 30_000

/**
 * Shows a subject's project board and reloads it every [BoardIntervalMillis] while shown.
 *
 * @param store where the board is loaded from and deleted in
 * @param subject whose board this is
 */
@Composable
internal fun ProjectBoardPane(
    store: WorkStore,
    subject: SubjectRef,
    names: KindNames,
) {
    val r = LocalContext.current.resources
    val scope = rememberCoroutineScope()
    val board = remember { mutableStateOf<CrmBoardResponse?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on the subject id, so switching subject cancels this loop and starts one for the new
    // subject; it also stops when the pane leaves composition.
    LaunchedEffect(subject.id) {
        while (true) {
            // Loads before the first delay, so the board appears without waiting a full interval.
            loadProjectBoard(store, subject, board, error)
            delay(BoardIntervalMillis)
        }
    }

    BoardSurface(
        board.value,
        error.value,
        names,
        onDelete = { collectionId ->
            scope.launch { deleteAndReloadProjectBoard(store, collectionId, r, error, subject, board) }
        },
        onRefresh = { scope.launch { loadProjectBoard(store, subject, board, error) } },
    ) { items -> ProjectBoardPanesView(items) }
}

/**
 * Deletes [collectionId] and reloads the board; any failure other than cancellation is shown
 * through [error].
 */
internal suspend fun deleteAndReloadProjectBoard(
    store: WorkStore,
    collectionId: String,
    r: Resources,
    error: MutableState<String?>,
    subject: SubjectRef,
    board: MutableState<CrmBoardResponse?>,
) {
    try {
        store.delete(collectionId)
        // Reached only after the delete succeeded, so an earlier error is cleared before the
        // reload.
        error.value = null
        loadProjectBoard(store, subject, board, error)
    } catch (e: Exception) {
        // Cancellation is rethrown so a pane leaving composition stops quietly instead of showing
        // a delete failure.
        if (e is CancellationException) throw e
        error.value = r.getString(R.string.work_delete_failure)
    }
}

/**
 * Loads the subject's board into [board] and [error].
 */
internal suspend fun loadProjectBoard(
    store: WorkStore,
    subject: SubjectRef,
    board: MutableState<CrmBoardResponse?>,
    error: MutableState<String?>,
) {
    loadProjectBoardPane(store, subject, board, error)
}
