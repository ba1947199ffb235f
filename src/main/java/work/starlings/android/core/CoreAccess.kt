package work.starlings.android.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import work.starlings.android.Account
import work.starlings.android.SealedFile
import work.starlings.android.StarlingsApp
import work.starlings.android.api.CoreRoutes
import work.starlings.android.api.StarlingsApiError
import work.starlings.android.core.ui.CorePictures
import work.starlings.android.deviceName
import work.starlings.contracts.ControlErrorCodeValue

/**
 * Core access for Android.
 *
 * Holds the active workspace's Core origin, the linked-account credential, the
 * entity contracts, per-entity record caches, and the link/load flows.
 *
 * Linking reuses the identity already signed in to Starlings: the token is
 * minted for that account, never through a second sign-in. If the email has no
 * Core account, the error message names the origin to sign in at once.
 *
 * The origin comes from the workspace descriptor's `services.core`; built-in
 * workspaces fall back to [BUILT_IN_ORIGIN] when nothing is stored or the
 * descriptor lists no services. With no origin, Core stays unavailable and no
 * credential is loaded.
 */
class CoreAccess private constructor(private val app: StarlingsApp) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate keeps the
     * Compose state writes below on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = app.getSharedPreferences("core", Context.MODE_PRIVATE)
    private val account = app.account
    private val workspace = account.workspace
    private val originKey = workspace.scopedKey(ORIGIN_KEY)
    private val groupsKey = workspace.scopedKey(GROUPS_KEY)
    internal val store = CoreTokenStore(app, workspace.apiOrigin)
    internal val cacheFile = File(File(app.cacheDir, "core").apply { mkdirs() },
        "${SealedFile.nameFor(workspace.apiOrigin)}.json")

    /** Default Core origin, offered only to built-in workspaces. */
    private val builtInDefault: String? = if (workspace.isBuiltIn) BUILT_IN_ORIGIN else null

    /** Core origin for this workspace, or null when Core is not offered. */
    var origin by mutableStateOf(storedOrigin())
        private set
    /** Core groups listed by the workspace descriptor (null = no opinion). */
    var coreGroups by mutableStateOf(storedGroups())
        private set
    var credential by mutableStateOf<CoreCredential?>(null)
        private set
    var contracts by mutableStateOf<List<CoreEntityContract>>(emptyList())
        private set
    val recordCounts = mutableStateMapOf<String, Int>()
    var isLoading by mutableStateOf(false)
        private set
    var isLinking by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var needsCoreAccount by mutableStateOf(false)
        private set

    /**
     * Both providers read the current state on every call, so a changed origin or credential takes
     * effect without rebuilding the client.
     */
    val client = CoreClient(baseUrl = { origin?.toHttpUrlOrNull() },
        tokenProvider = { credential?.token })

    /**
     * Maps an entity to its rows and the wall-clock millis when they were fetched; the millis
     * drive freshness in cachedRecords.
     */
    private val records = mutableMapOf<String, Pair<List<JsonObject>, Long>>()
    private val recordsLock = Mutex()

    private var foreground: DefaultLifecycleObserver? = null

    /** Contracts whose ids the listed core groups hold. */
    val searchContracts: List<CoreEntityContract> get() = contracts.filter { CoreLinks.holds(it.id, coreGroups) }

    val entities: List<CoreEntityContract> get() = CoreRules.blockEntities(contracts).filter { CoreLinks.holds(it.id, coreGroups) }
    fun contract(id: String) = contracts.firstOrNull { it.id == id }
    fun isAvailable() = origin != null
    fun isLinked() = isAvailable() && credential != null

    /** Mints a Core token for the account signed in to Starlings, stores it and
     * loads the contracts. A missing Core account gets a message naming the
     * origin to sign in at; other failures get a plain message. */
    suspend fun link() {
        val origin = origin ?: return
        // A link already in flight wins; a second call returns at once instead of minting twice.
        if (isLinking) return
        if (account.session.credentials() == null) { errorMessage = SIGN_IN_FIRST; return }
        isLinking = true; errorMessage = null; needsCoreAccount = false
        try {
            val response = account.client.call(
                CoreRoutes.token(deviceName(app))
            )
            val minted = CoreCredential(
                token = response.token, scopes = response.scopes,
                expiresAt = response.expiresAt, email = response.email,
                apiEndpoint = workspace.apiOrigin, coreOrigin = origin,
            )
            // The credential is persisted before it becomes visible state, so a linked UI always
            // has a stored token behind it.
            withContext(Dispatchers.IO) { store.save(minted) }
            credential = minted
            // Forced so freshly linked contracts come from the server, not from a cache left by an
            // earlier link.
            loadContracts(forceRefresh = true)
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so a cancelled link is never reported as a failure.
            throw failure
        } catch (failure: StarlingsApiError) {
            // Only a service error carrying CORE_ACCOUNT_MISSING sets needsCoreAccount; any other
            // error keeps its own sentence.
            if ((failure as? StarlingsApiError.Service)?.serverCode
                == ControlErrorCodeValue.CORE_ACCOUNT_MISSING) needsCoreAccount = true
            errorMessage = if (needsCoreAccount)
                "This address has no records account yet. Sign in once at ${(this.origin ?: "").removePrefix("https://")}, then try again."
            else failure.sentence
        } catch (failure: Exception) {
            errorMessage = "Couldn’t connect records"
        } finally {
            isLinking = false
        }
    }

    fun unlink() {
        store.clear()
        credential = null
        contracts = emptyList()
        recordCounts.clear()
        errorMessage = null
        needsCoreAccount = false
        records.clear()
        members = null
        characteristics = null
        cacheFile.delete()
        CorePictures.clear()
    }

    /** Forgets a credential minted for a different email, re-links when the
     * token expires soon, and otherwise loads the contracts when nothing is
     * loaded yet. */
    suspend fun refreshIfNeeded() {
        if (!isAvailable()) return
        val linked = credential ?: return
        val signedIn = account.session.credentials() ?: return
        // Emails compare case-insensitively; a credential minted for another account is dropped,
        // not reused.
        if (!linked.email.equals(signedIn.email, ignoreCase = true)) { unlink(); return }
        if (linked.expiresSoon()) { link(); return }
        // Loads only when contracts or counts are still missing.
        if (contracts.isNotEmpty() && recordCounts.isNotEmpty()) return
        loadContracts()
    }

    suspend fun loadContracts(forceRefresh: Boolean = false) {
        if (!isLinked()) return
        isLoading = true
        try {
            // The disk cache fills an empty list so something shows while the network call runs.
            // It is skipped when forced.
            if (!forceRefresh && contracts.isEmpty()) {
                contracts = withContext(Dispatchers.IO) { readCachedContracts() }
            }
            val payload = client.entityContracts()
            contracts = payload.entities
            errorMessage = null
            withContext(Dispatchers.IO) { writeCachedContracts(payload.entities) }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // While contracts are on screen, a failed refresh stays silent; the error shows only
            // when there is nothing to show.
            if (contracts.isEmpty()) errorMessage = failure.message
        } finally {
            isLoading = false
        }
        // Runs outside the try, so counts refresh even when the contract fetch failed but cached
        // contracts exist.
        loadCounts()
    }

    suspend fun loadCounts() {
        if (!isLinked()) return
        val entities = entities.map { it.id }
        val counts = coroutineScope {
            // Counts are fetched in parallel. A failed count yields null and is skipped below,
            // keeping the previous number for that entity.
            CountsLoader(entities, this@CoreAccess)(this)
        }
        for ((entity, count) in counts) count?.let { recordCounts[entity] = it }
    }

    fun cachedRecords(entity: String): Pair<List<JsonObject>, Boolean>? {
        val entry = records[entity] ?: return null
        // Fresh means fetched less than FRESH_MS ago: fetched at t, still fresh at t + 299_999 ms,
        // stale at t + 300_000.
        return entry.first to (System.currentTimeMillis() - entry.second < FRESH_MS)
    }

    suspend fun refreshRecords(entity: String): List<JsonObject> {
        val rows = mutableListOf<JsonObject>()
        // Page until an empty page or the reported total is reached.
        do {
            // offset is the rows gathered so far. With a total of 450 and PAGE 200, pages start at
            // 0, 200 and 400, and the loop stops at 450 rows.
            val page = client.list(entity, limit = PAGE, offset = rows.size)
            rows.addAll(page.first)
        } while (page.first.isNotEmpty() && rows.size < page.second)
        // The whole entry is replaced with a new timestamp, so this is the only place that renews
        // freshness.
        recordsLock.withLock { records[entity] = rows to System.currentTimeMillis() }
        return rows
    }

    /** Fetches one record; on failure falls back to the cached copy, if any. */
    suspend fun record(entity: String, id: String): JsonObject =
        try {
            client.get(entity, id).also { merge(entity, it) }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Falls back to the cached row with the same coreId; with none, the original failure
            // propagates.
            records[entity]?.first?.firstOrNull { it.coreId == id } ?: throw failure
        }

    suspend fun related(entity: String, id: String, relation: String) =
        client.related(entity, id, relation)

    suspend fun save(entity: String, id: String, values: Map<String, JsonElement>): JsonObject =
        client.update(entity, id, values).also { merge(entity, it) }

    suspend fun create(entity: String, values: Map<String, JsonElement>): JsonObject =
        client.create(entity, values).also { merge(entity, it) }

    private var members: List<CoreMember>? = null
    private var characteristics: Map<String, List<CoreCharacteristicOption>>? = null

    /** Workspace members, fetched once. */
    suspend fun members(): List<CoreMember> = members ?: runCatching { client.members() }
        .getOrNull()?.also { members = it } ?: emptyList()

    /** Characteristic options for one entity; all entities' options are fetched once. */
    suspend fun characteristics(entity: String): List<CoreCharacteristicOption> {
        if (characteristics == null)
            // On failure characteristics stays null, so the next call retries the fetch.
            characteristics = runCatching { client.characteristics() }.getOrNull()
        return characteristics?.get(entity).orEmpty()
    }

    suspend fun relationOptions(entity: String): List<JsonObject> {
        val cached = cachedRecords(entity)
        // A fresh cache is used as is. A stale or missing one is refreshed, and if that fails the
        // stale rows, or an empty list, are returned.
        return if (cached?.second == true) cached.first
        else runCatching { refreshRecords(entity) }.getOrNull() ?: cached?.first.orEmpty()
    }

    /** Removes the row locally only after the server confirms the delete, so a
     *  failure leaves the local view as it was. */
    suspend fun delete(entity: String, id: String) {
        // Throws before any local change when the server refuses.
        client.delete(entity, id)
        recordsLock.withLock {
            val cached = records[entity] ?: return@withLock
            records[entity] = cached.first.filterNot { it.coreId == id } to cached.second
        }
    }

    suspend fun search(query: String, limit: Int = 8): List<CoreSearchResult> =
        client.search(query, limit)

    private suspend fun merge(entity: String, updated: JsonObject) {
        recordsLock.withLock {
            // Only entities already cached are updated, and their timestamp is kept, so a single
            // edit never makes a partial list look fresh.
            val cached = records[entity] ?: return@withLock
            val rows = cached.first.toMutableList()
            val index = rows.indexOfFirst { it.coreId == updated.coreId }
            // An id not yet in the list, such as a new record, is appended.
            if (index >= 0) rows[index] = updated else rows += updated
            records[entity] = rows to cached.second
        }
    }

    fun dashboardUrl(collection: String, id: String): String? = origin
        ?.takeIf { CoreLinks.holds(collection, coreGroups) }
        ?.let { CoreLinks.dashboard(it, collection, id) }

    /** Reads the Core origin and groups from the workspace descriptor. A fetch
     * failure leaves the last persisted value; a successful fetch is
     * authoritative, and a changed origin releases the current credential. */
    internal suspend fun refreshOrigin() {
        val reading = withContext(Dispatchers.IO) {
            runCatching { app.call.workspaceBackgrounds.readDescriptor() }.getOrNull()
        } ?: return
        val services = reading.services
        // No services block: fall back to the built-in default. A listed core is
        // used only when it is an accepted origin.
        val fetched = if (services == null)
            builtInDefault
        else services.core?.takeIf { CoreLinks.acceptsOrigin(it, debug = false) }
        val grants = services?.coreGroups?.map { it.value }
        prefs.edit()
            .putString(originKey, fetched ?: NONE)
            .putString(groupsKey, grants?.joinToString(","))
            .apply()
        coreGroups = grants
        // Groups are updated even when the origin is unchanged; the credential is kept.
        if (fetched == origin) return
        // Unlinking first clears the records and caches that belong to the old origin.
        if (credential != null) unlink()
        origin = fetched
        credential = fetched?.let { store.load(it) }
    }

    private fun storedOrigin(): String? {
        val stored = prefs.getString(originKey, null) ?: return builtInDefault
        return if (stored == NONE) null else stored
    }

    private fun storedGroups(): List<String>? =
        prefs.getString(groupsKey, null)?.split(',')?.filter { it.isNotEmpty() }

    private fun readCachedContracts(): List<CoreEntityContract> = runCatching {
        coreJson.decodeFromString(ListSerializer(CoreEntityContract.serializer()), cacheFile.readText())
    }.getOrDefault(emptyList())

    private fun writeCachedContracts(contracts: List<CoreEntityContract>) {
        runCatching {
            cacheFile.writeText(
                coreJson.encodeToString(ListSerializer(CoreEntityContract.serializer()), contracts)
            )
        }
    }

    private fun start() {
        scope.launch {
            // Only changes in signed-in state trigger a refresh, not every account emission.
            account.account
                .map { it is Account.SignedIn }
                .distinctUntilChanged()
                .collect(SignInCollector(this@CoreAccess))
        }
        foreground = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Back in the foreground while signed in: re-read the origin, then refresh the link
                // if needed.
                if (account.account.value is Account.SignedIn) {
                    scope.launch { StartRefresh(this@CoreAccess).run() }
                }
            }
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(foreground!!)
    }

    private fun stop() {
        foreground?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        foreground = null
        scope.cancel()
    }

    companion object {
        /** Default Core origin for built-in workspaces. No trailing slash, so
            origins compare equal. */
        const val BUILT_IN_ORIGIN = "https://core.records.example"

        /** Shown when linking is attempted while signed out of Starlings. */
        private const val SIGN_IN_FIRST = "Sign in to Starlings before connecting records."

        private const val ORIGIN_KEY = "origin"
        /** Preference key for the comma-joined core groups. */
        private const val GROUPS_KEY = "groups"
        private const val NONE = "none"
        private const val PAGE = 200
        private const val FRESH_MS = 300_000L

        @Volatile private var instance: CoreAccess? = null

        fun install(app: StarlingsApp) { of(app) }

        // Stops the current instance; the next of(context) builds a fresh one
        // against the active workspace.
        fun reset() = synchronized(this) { instance?.stop(); instance = null }

        fun of(context: Context): CoreAccess {
            // Lock-free fast path over the volatile field. The synchronized re-check below ensures
            // only one instance is built and started.
            instance?.let { return it }
            val app = context.applicationContext as StarlingsApp
            return synchronized(this) {
                instance ?: CoreAccess(app).also { created ->
                    instance = created
                    created.start()
                }
            }
        }
    }

    init {
        // Avatar pictures are cached under the app cache dir.
        CorePictures.directory = File(app.cacheDir, "CRMAvatars")
        // Restore the stored credential for the current origin; cached contracts
        // show until the next load.
        credential = origin?.let(store::load)
        // Cached contracts are restored only alongside a stored credential, matching isLinked.
        if (credential != null) contracts = readCachedContracts()
    }
}
