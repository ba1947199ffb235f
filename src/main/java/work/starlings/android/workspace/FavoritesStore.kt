package work.starlings.android.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import work.starlings.android.OwnerAccount
import work.starlings.android.SearchRow
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.api.StarlingsClient
import work.starlings.android.api.TeamMediaRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.FavoriteRow
import work.starlings.contracts.FavoriteTarget
import work.starlings.contracts.SearchRowWire

/**
 * Owner favorites state: the favorite rows and the starred search rows.
 *
 * Paints the client's cached snapshots first, then reads both lists from the server.
 */
class FavoritesStore(private val account: OwnerAccount) {
  var favorites by mutableStateOf<List<FavoriteRow>>(emptyList())
    private set
  var starredRows by mutableStateOf<List<SearchRow>>(emptyList())
    private set
  var ready by mutableStateOf(false)
    private set

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var running: Job? = null
  private var painted = false
  private var revision = 0

  fun isFavorite(target: FavoriteTarget): Boolean =
    FavoriteTargets.contains(favorites, target)

  fun paintSnapshots() {
    // Runs at most once, so cached snapshots never overwrite rows already read from the server.
    if (painted) return
    painted = true
    client.snapshot(WorkRoutes.favorites)?.let { favorites = it.value.favorites }
    client.snapshot(WorkRoutes.starred)?.let { starredRows = rows(it.value.rows) }
  }

  /** Callers that arrive while a load is running join that load instead of starting another. */
  suspend fun refresh() {
    running?.let {
      it.join()
      return
    }
    // Launched in the store's scope, so a caller cancelled while joining does not cancel the load
    // that others share.
    val job = scope.launch { load() }
    running = job
    try {
      job.join()
    } finally {
      // Cleared only if it is still this job, so a newer load is never dropped.
      if (running === job) running = null
    }
  }

  /** Sends one change to the server, then reloads both lists, also when the change failed. */
  suspend fun setFavorite(target: FavoriteTarget, starred: Boolean) {
    // Bumped before the call so that any load already reading discards its result instead of
    // overwriting this change.
    revision += 1
    try {
      if (starred) client.call(TeamMediaRoutes.addFavorite(target))
      else client.call(TeamMediaRoutes.removeFavorite(target))
    } catch (error: Throwable) {
      // Reload before rethrowing so the lists match the server.
      revision += 1
      scope.launch { load() }.join()
      throw error
    }
    // Bumped again so that a load started while the call was in flight is also discarded. The
    // reloads run in the store's scope, so a caller that leaves (a closed menu) does not cancel them.
    revision += 1
    scope.launch { load() }.join()
  }

  private suspend fun load() {
    val start = revision
    paintSnapshots()
    val (nextFavorites, nextRows) = coroutineScope {
      val favoriteRead = async { attempt { client.call(WorkRoutes.favorites).favorites } }
      val starredRead = async { attempt { client.call(WorkRoutes.starred).rows } }
      favoriteRead.await() to starredRead.await()
    }
    // A change started during this read; its own reload wins.
    if (start != revision) return
    nextFavorites?.let { favorites = it }
    nextRows?.let { starredRows = rows(it) }
    // Set even when both reads failed, because the lists then still hold cached or earlier values.
    ready = true
  }

  private fun rows(rows: List<SearchRowWire>): List<SearchRow> =
    rows.mapNotNull { row ->
      SearchRow.fromWire(row.kind.value, row.id, row.title, row.subtitle, row.door, row.image)
    }

  internal val client: StarlingsClient
    get() = account.client

  internal suspend fun <T> attempt(block: suspend () -> T): T? =
    try {
      block()
    } catch (error: CancellationException) {
      throw error
    } catch (_: StarlingsApiError) {
      null
    }
}
