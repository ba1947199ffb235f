package work.starlings.android

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/// The workspace shown now plus every workspace known, persisted in [WorkspacePrefs].
class WorkspaceStore(
    private val prefs: WorkspacePrefs,
    /// Whether this is a development build, passed to [StarlingsWorkspace.canSignIn]. A stored
    /// workspace this build can't sign into is dropped, and the store boots onto
    /// [StarlingsWorkspace.builtIn] instead.
    private val development: Boolean = false,
) {

    private val _current: MutableStateFlow<StarlingsWorkspace>
    val current: StateFlow<StarlingsWorkspace>
    private val _known: MutableStateFlow<List<StarlingsWorkspace>>
    /// Every known workspace, current first.
    val known: StateFlow<List<StarlingsWorkspace>>

    init {
        // A missing value, undecodable JSON or a workspace this build can't sign into all fall
        // back to the built-in workspace.
        val decoded = prefs[CURRENT_KEY]
            ?.let { runCatching { json.decodeFromString(StarlingsWorkspace.serializer(), it) }.getOrNull() }
            ?.takeIf { it.canSignIn(development) }
            ?: StarlingsWorkspace.builtIn
        _current = MutableStateFlow(decoded)
        current = _current.asStateFlow()

        // The sign-in filter applies to persisted data too: stored workspaces this build can't
        // sign into are dropped.
        val saved = prefs[KNOWN_KEY]
            ?.let { runCatching { json.decodeFromString(listSerializer, it) }.getOrNull() }
            .orEmpty()
            .filter { it.canSignIn(development) }
        // The current workspace is put first even if it was never saved. This merged list is
        // written back only on the next save.
        _known = MutableStateFlow(listing(decoded, saved))
        known = _known.asStateFlow()
    }

    /// Takes up a workspace, reporting whether it has a different web origin than the current one.
    /// A workspace this build can't sign into is refused and reports false.
    fun choose(workspace: StarlingsWorkspace): Boolean {
        if (!workspace.canSignIn(development)) return false
        // This is compared before assigning, since afterwards both origins would match.
        val switchesPod = workspace.webOrigin != _current.value.webOrigin
        _current.value = workspace
        save()
        return switchesPod
    }

    /// Arrives at a workspace from the sign-in form: [choose] plus the arrival marker, set here
    /// rather than by the caller. Returns what [choose] returns.
    fun enter(workspace: StarlingsWorkspace): Boolean {
        if (!workspace.canSignIn(development)) return false
        // The sign-in check is repeated here so a refused workspace never leaves a stale arrival
        // marker.
        prefs[ARRIVAL_KEY] = workspace.webOrigin
        return choose(workspace)
    }

    /// Claims the arrival marker IF it names the workspace now shown, returning that workspace's name for
    /// the welcome — clearing it either way, so a sign-in to a workspace brought up some other way
    /// cannot be welcomed later.
    fun takeArrival(): String? {
        val arrived = prefs[ARRIVAL_KEY] ?: return null
        // The marker is cleared before the comparison, so a marker for another workspace is
        // discarded rather than kept.
        prefs[ARRIVAL_KEY] = null
        return if (arrived == _current.value.webOrigin) _current.value.name else null
    }

    /// The first known workspace other than the current one that [hasSession] accepts, or null
    /// when there is none.
    fun nextSignedIn(hasSession: (StarlingsWorkspace) -> Boolean): StarlingsWorkspace? =
        _known.value.firstOrNull { it.webOrigin != _current.value.webOrigin && hasSession(it) }

    /// Forgets a workspace you've signed out of. The one shown is never forgotten.
    fun forget(workspace: StarlingsWorkspace) {
        // Dropping the current one would not last anyway, because the next save re-adds it in
        // front.
        if (workspace.webOrigin == _current.value.webOrigin) return
        _known.value = _known.value.filterNot { it.webOrigin == workspace.webOrigin }
        saveKnown()
    }

    /// Refreshes the current workspace's details when [fresh] shares its web or API origin,
    /// keeping the stored origins.
    fun refresh(fresh: StarlingsWorkspace) {
        val stored = _current.value
        // Matching on either origin lets details refresh after one origin changes, while copy
        // keeps both stored origins.
        val sameSurface = fresh.webOrigin == stored.webOrigin || fresh.apiOrigin == stored.apiOrigin
        if (!sameSurface) return
        val updated = stored.copy(
            name = fresh.name,
            markUrl = fresh.markUrl,
            publicWebOrigin = fresh.publicWebOrigin,
            linkHosts = fresh.linkHosts,
            domains = fresh.domains,
        )
        // Data-class equality skips the write when nothing differs.
        if (updated != stored) {
            _current.value = updated
            save()
        }
    }

    /// Stores an opening link for the workspace it belongs to; [takeCarried] hands it back only
    /// while that workspace is current.
    fun carry(link: String, workspace: StarlingsWorkspace) {
        prefs[PENDING_LINK_KEY] = json.encodeToString(Pending.serializer(), Pending(link, workspace.webOrigin))
    }

    fun takeCarried(): String? {
        val raw = prefs[PENDING_LINK_KEY] ?: return null
        // The link is cleared before decoding, so a malformed link or one for another workspace is
        // dropped, not retried.
        prefs[PENDING_LINK_KEY] = null
        val pending =
            runCatching { json.decodeFromString(Pending.serializer(), raw) }.getOrNull()
                ?: return null
        return pending.link.takeIf { pending.webOrigin == _current.value.webOrigin }
    }

    private fun save() {
        prefs[CURRENT_KEY] = json.encodeToString(StarlingsWorkspace.serializer(), _current.value)
        // With current A and known [B, A-old, C], the list becomes [A, B, C]. The older A entry is
        // replaced by the current one.
        _known.value = listing(_current.value, _known.value)
        saveKnown()
    }

    private fun saveKnown() {
        prefs[KNOWN_KEY] = json.encodeToString(listSerializer, _known.value)
    }

    @Serializable
    private data class Pending(val link: String, val webOrigin: String)

    companion object {
        const val CURRENT_KEY = "meet.workspace.current"
        const val KNOWN_KEY = "meet.workspace.known"
        const val PENDING_LINK_KEY = "meet.workspace.pendingLink"

        /// The web origin of the workspace last entered from the sign-in form.
        const val ARRIVAL_KEY = "meet.workspace.arrival"
        /**
         * Stored JSON with fields these classes lack still decodes.
         */
        private val json = Json { ignoreUnknownKeys = true }
        private val listSerializer = ListSerializer(StarlingsWorkspace.serializer())

        /// Current first, no duplicates by web origin.
        private fun listing(
            current: StarlingsWorkspace,
            known: List<StarlingsWorkspace>,
        ): List<StarlingsWorkspace> =
            (listOf(current) + (known.filterNot { it.webOrigin == current.webOrigin }))
    }
}
