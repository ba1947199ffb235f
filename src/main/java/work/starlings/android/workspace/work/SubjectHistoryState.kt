/*
 * Holds Compose-observable interaction history for one subject and keeps it in sync with the
 * server. load fetches interactions and then, for non-partner subjects, the event messages of the
 * subject's thread. save and delete write through the client and then call load so the lists show
 * the change. loadCount and load do nothing when the subject yields no interactions query.
 */
package work.starlings.android.workspace.work

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import work.starlings.android.api.SubjectRoutes
import work.starlings.android.api.TeamRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.android.workspace.team.isEvent
import work.starlings.contracts.CrmInteraction
import work.starlings.contracts.ThreadMessageWire

/**
 * Per-subject CRM interaction history: the subject's interactions and
 * thread events, plus save/delete of interactions.
 */
class SubjectHistoryState(
  private val store: WorkStore,
  val subject: SubjectRef,
) {
  private val client = store.client
  private val query = SubjectRoutes.interactionsQuery(subject.kind, subject.id)

  var interactions by mutableStateOf<List<CrmInteraction>>(emptyList())
    private set
  var events by mutableStateOf<List<ThreadMessageWire>>(emptyList())
    private set
  var isLoading by mutableStateOf(false)
    private set
  var errorMessage by mutableStateOf<String?>(null)
    private set

  /** Fetches the interactions only; errors are ignored. */
  suspend fun loadCount() {
    val q = query ?: return
    try {
      interactions = client.call(SubjectRoutes.interactions(q)).interactions
    } catch (exchange: Exception) {
      // Cancellation is rethrown so the coroutine still stops; every other failure is dropped.
      if (exchange is CancellationException) throw exchange
    }
  }

  suspend fun load() {
    val q = query ?: return
    // The spinner shows only on a first load, so a refresh keeps the old list visible.
    isLoading = interactions.isEmpty()
    try {
      interactions = client.call(SubjectRoutes.interactions(q)).interactions
      errorMessage = null
      // loadEvents swallows its own failures, so a thread error never sets errorMessage.
      events = if (subject.isPartner) emptyList() else loadEvents()
    } catch (exchange: Exception) {
      if (exchange is CancellationException) throw exchange
      errorMessage = exchange.workMessage()
    } finally {
      isLoading = false
    }
  }

  /** Event messages of the subject's thread; empty when the thread can't be loaded. */
  private suspend fun loadEvents(): List<ThreadMessageWire> =
    try {
      val thread = client.call(TeamRoutes.openSubject(subject.kind, subject.id)).thread
      // Filtering happens after the 50-message limit, so fewer than 50 events can come back.
      client.call(TeamRoutes.messages(thread.id, limit = 50L)).messages.filter { it.isEvent() }
    } catch (exchange: Exception) {
      if (exchange is CancellationException) throw exchange
      emptyList()
    }

  suspend fun save(draft: InteractionDraft): CrmInteraction {
    // An existing original means an update; otherwise a new interaction is created.
    val saved = draft.original?.let { client.call(SubjectRoutes.updateInteraction(it.id, draft.update)).interaction }
      ?: client.call(SubjectRoutes.createInteraction(draft.create)).interaction
    // load catches its own errors, so the saved interaction is still returned if the refresh
    // fails. Errors from the write itself reach the caller.
    load()
    return saved
  }

  suspend fun delete(id: String) {
    client.call(SubjectRoutes.deleteInteraction(id))
    load()
  }

  /**
   * Looks up titles for the draft's unnamed links; links whose lookup
   * fails stay unnamed.
   */
  suspend fun resolveNames(draft: InteractionDraft): InteractionDraft {
    var resolved = draft
    for ((kind, id) in draft.unnamedLinks) {
      val title = runCatching {
        client.call(WorkRoutes.subjectDetail(kind, id)).subject.title
      }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: continue
      // Each step names a link on the previous result, so earlier names are kept.
      resolved = resolved.named(kind, id, title)
    }
    return resolved
  }
}
