package work.starlings.android.workspace.work

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import work.starlings.android.WorkStage
import work.starlings.android.api.StarlingsClient
import work.starlings.android.api.WorkExtraRoutes
import work.starlings.android.api.WorkRoutes
import work.starlings.contracts.CrmSubjectWire
import work.starlings.contracts.KindNames
import work.starlings.contracts.Pipeline
import work.starlings.contracts.SubjectStateResponseWire
import work.starlings.contracts.SubjectStateUpdate
import work.starlings.contracts.WorkPreferencesUpdate
import work.starlings.contracts.WorkPreferencesUpdateHiddenKindsItem

class WorkStore(internal val client: StarlingsClient) {

    var subjectState: SubjectStateResponseWire? by mutableStateOf(null)
        private set

    /**
     * Failures are swallowed and the cached state is kept, while loadSubjectState lets them reach
     * the caller.
     */
    private suspend fun loadState() {
        runCatching { client.call(WorkRoutes.subjectState) }.onSuccess { applyState(it) }
    }

    suspend fun loadSubjectState() {
        applyState(client.call(WorkRoutes.subjectState))
    }

    suspend fun setHiddenKinds(kinds: List<String>) {
        // The cache changes only once the server replies, unlike the optimistic setters.
        applyState(
            client.call(
                WorkRoutes.setWorkPreferences(
                    WorkPreferencesUpdate(hiddenKinds = kinds.map { WorkPreferencesUpdateHiddenKindsItem(it) }),
                    fallback = "Couldn’t change Work",
                ),
            ),
        )
    }

    suspend fun setInboxSource(source: String, on: Boolean) {
        // With nothing loaded there is no state to roll back to, so no request is sent.
        val before = subjectState ?: return
        // Map plus replaces any existing entry for this source.
        val sources = before.inboxSources + (source to on)
        // Shown at once; rolled back if the server refuses.
        subjectState = before.copy(inboxSources = sources)
        try {
            applyState(client.call(WorkRoutes.setWorkPreferences(
                WorkPreferencesUpdate(inboxSources = sources), fallback = "Couldn’t change Inbox",
            )))
        } catch (cause: Exception) {
            subjectState = before
            throw cause
        }
    }

    val pipelines: List<Pipeline> get() = SubjectPipelines.of(subjectState)

    val kindNames: KindNames get() = SubjectKindNames.of(subjectState)

    val boardHiddenStages: Set<WorkStage> get() = BoardColumns.hidden(subjectState)

    suspend fun setBoardHiddenStages(stages: Set<WorkStage>) {
        val before = subjectState ?: return
        // Applied before the call so the board updates at once, and restored on any failure.
        subjectState = BoardColumns.with(before, stages)
        try {
            applyState(
                client.call(
                    WorkRoutes.setWorkPreferences(BoardColumns.update(stages), fallback = "Couldn’t change the board"),
                ),
            )
        } catch (cause: Exception) {
            subjectState = before
            throw cause
        }
    }

    suspend fun setSubjectState(subject: CrmSubjectWire, update: SubjectStateUpdate) {
        val response = client.call(WorkRoutes.setSubjectState(subject.kind, subject.id, update))
        // A reply without state leaves both caches untouched.
        val saved = response.state ?: return
        states = states.copy(rows = states.rows + (SubjectState.key(saved.kind, saved.id) to saved))
        val cached = subjectState ?: return
        // Drops any row with the same kind and id before appending the saved one, so each subject
        // appears once.
        subjectState = cached.copy(states = cached.states.filterNot { it.kind == saved.kind && it.id == saved.id } + saved)
    }

    suspend fun setGithubLogin(login: String) {
        // Blank or whitespace-only input, such as "  ", is sent as null.
        client.call(WorkExtraRoutes.setGithubLogin(login = login.trim().ifEmpty { null }))
        refreshMine()
    }

    companion object
}
